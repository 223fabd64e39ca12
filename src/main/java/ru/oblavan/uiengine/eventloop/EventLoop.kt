package ru.oblavan.uiengine.eventloop

import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.utility.Easings

/** An action that the engine runs on the first frame at or after its time (seconds). */
class Task internal constructor(internal val time: Double, internal val action: () -> Unit)

/** A started animation of an element; thenAnimate chains another after it ends. */
class Animation<T : RectangleElement> internal constructor(internal val element: T, internal val end: Double)

internal class Tween(
    private val element: RectangleElement, private val index: Int, private val from: Double,
    private val to: Double, private val start: Double, private val seconds: Double, private val easing: Easings
) {
    /** Sets the number for the time now; false once it has reached its end. */
    fun step(now: Double): Boolean {
        val t = if (seconds <= 0.0) 1.0 else ((now - start) / seconds).coerceIn(0.0, 1.0)
        element.animSet(index, if (t >= 1.0) to else from + (to - from) * easing.ease(t))
        return t < 1.0
    }
}

private fun snapshot(element: RectangleElement, into: MutableMap<RectangleElement, DoubleArray>) {
    if (into.containsKey(element)) return
    into[element] = DoubleArray(element.animCount) { element.animGet(it) }
    element.children.forEach { snapshot(it, into) }
}

/**
 * Runs the block at once; every number of this element's subtree that the block changed (sizes,
 * offsets, align, origin, scale, colours, outline, rotation) then moves from its old value to the
 * new one over the given seconds. A newer tween of the same number replaces the older one.
 */
fun <T : RectangleElement> T.animate(seconds: Double, easing: Easings = Easings.NONE, block: T.() -> Unit): Animation<T> {
    val before = LinkedHashMap<RectangleElement, DoubleArray>()
    snapshot(this, before)
    block()
    val now = UIEngine.now()
    for ((element, old) in before) {
        for (i in old.indices) {
            val new = element.animGet(i)
            if (new == old[i]) continue
            element.animSet(i, old[i])
            UIEngine.tweens[element to i] = Tween(element, i, old[i], new, now, seconds, easing)
        }
    }
    return Animation(this, now + seconds)
}

/** Animates after the previous animation ends; the block runs then. */
fun <T : RectangleElement> Animation<T>.thenAnimate(seconds: Double, easing: Easings = Easings.NONE, block: T.() -> Unit): Animation<T> {
    UIEngine.tasks += Task(end) { element.animate(seconds, easing, block) }
    return Animation(element, end + seconds)
}
