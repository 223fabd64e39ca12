package ru.oblavan.uiengine.utility

import kotlin.math.max
import kotlin.math.sign
import org.lwjgl.input.Mouse
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate

enum class FlexDirection { RIGHT, DOWN }

/**
 * Lays its enabled children out in a row or a column by setting their offset x and y, and takes
 * its size from them (unscaled). With overflowWrap a row wraps at the flex's own width.
 */
open class Flex : RectangleElement() {
    var flexDirection = FlexDirection.RIGHT
    var flexSpacing = 0.0
    var reversed = false
    var overflowWrap = false

    fun update() {
        val list = children.filter { it.enabled }.let { if (reversed) it.reversed() else it }
        list.forEach { if (it is Flex) it.update() }
        var x = 0.0
        var y = 0.0
        var row = 0.0
        var width = 0.0
        for (child in list) {
            if (flexDirection == FlexDirection.DOWN) {
                child.offset.set(0.0, y)
                y += child.size.y + flexSpacing
                width = max(width, child.size.x)
            } else {
                if (overflowWrap && x > 0.0 && x + child.size.x > size.x) {
                    x = 0.0
                    y += row + flexSpacing
                    row = 0.0
                }
                child.offset.set(x, y)
                width = max(width, x + child.size.x)
                x += child.size.x + flexSpacing
                row = max(row, child.size.y)
            }
        }
        if (flexDirection == FlexDirection.DOWN) size.set(width, max(0.0, y - flexSpacing))
        else size.set(if (overflowWrap) size.x else width, y + row)
    }

    override fun layoutFrame() = update()
}

fun Flex(init: Flex.() -> Unit) = Flex().apply(init)

/**
 * Scrolls a flex by the mouse wheel inside a visible height of sizeYMain: offset.y stays within
 * [min(0, sizeYMain - flex height), 0]. It shows the flex's rows: the callers add them disabled
 * (FriendList) and leave enabling them to the scroll handler, each frame before the layout.
 */
class ScrollHandler(private val flex: Flex) {
    var sizeYMain = 0.0

    init {
        flex.beforeTransform { showRows() }
    }

    private fun showRows() = flex.children.forEach { it.enabled = true }

    private fun clamp(y: Double) = y.coerceIn(minOf(0.0, sizeYMain - flex.size.y), 0.0)

    fun update() {
        val wheel = Mouse.getDWheel()
        flex.offset.y = clamp(flex.offset.y + wheel.sign * 20.0)
    }

    fun updateEnabled() {
        showRows()
        flex.update()
        flex.offset.y = clamp(flex.offset.y)
    }

    fun position(y: Double, animate: Boolean) {
        val target = clamp(y)
        if (animate) flex.animate(0.13, Easings.CIRC_OUT) { offset.y = target } else flex.offset.y = target
    }
}
