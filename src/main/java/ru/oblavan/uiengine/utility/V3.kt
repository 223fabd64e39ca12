/*
 * A mutable three-component vector with index access, nine align and origin points built as V3
 * values whose x and y are fractions between 0 and 1, two easing curves from progress to eased
 * progress, and a context-menu entry holding text, icon and a hover callback.
 */
package ru.oblavan.uiengine.utility

data class V3(var x: Double = 0.0, var y: Double = 0.0, var z: Double = 0.0) {

    fun set(x: Double, y: Double, z: Double = this.z) {
        this.x = x
        this.y = y
        this.z = z
    }

    /**
     * Any index other than 0 or 1, negatives included, reads z; put below writes the same way, so
     * a bad index never throws.
     */
    internal fun at(i: Int) = when (i) {
        0 -> x
        1 -> y
        else -> z
    }

    internal fun put(i: Int, value: Double) {
        when (i) {
            0 -> x = value
            1 -> y = value
            else -> z = value
        }
    }
}

// Align and origin points: fractions of the parent's (align) or own (origin) size
val TOP_LEFT = V3(0.0, 0.0)
val TOP = V3(0.5, 0.0)
val TOP_RIGHT = V3(1.0, 0.0)
val LEFT = V3(0.0, 0.5)
val CENTER = V3(0.5, 0.5)
val RIGHT = V3(1.0, 0.5)
val BOTTOM_LEFT = V3(0.0, 1.0)
val BOTTOM = V3(0.5, 1.0)
val BOTTOM_RIGHT = V3(1.0, 1.0)

enum class Easings(internal val ease: (Double) -> Double) {
    NONE({ it }),
    CIRC_OUT({ Math.sqrt(1.0 - (it - 1.0) * (it - 1.0)) })
}

class ContextDataMenu(val text: String, val icon: String, val hover: () -> Unit)
