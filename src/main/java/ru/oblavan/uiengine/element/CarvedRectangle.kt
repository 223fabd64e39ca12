package ru.oblavan.uiengine.element

import dev.xdark.clientapi.render.Renderer
import kotlin.math.min
import ru.oblavan.uiengine.utility.Color

/**
 * A rectangle whose corners are cut by carveSize (each corner can be left whole), with an
 * outline of outLineSize around it (inside it when outLineConflict). With scissor it clips its
 * children like a mask.
 */
open class CarvedRectangle : RectangleElement() {
    var carveSize = 0.0
    var outLineSize = 0.0
    var outLineColor = Color(0, 0, 0, 0.0)
        set(value) { field = value.copy() }
    var outLineConflict = false
    var disableUpLeftCarved = false
    var disableUpRightCarved = false
    var disableBottomLeftCarved = false
    var disableBottomRightCarved = false
    var mainGui: ContextGui? = null
    var scissor = false

    override fun clipsChildren() = mask || scissor

    override fun drawSelf(renderer: Renderer) {
        val w = size.x
        val h = size.y
        val c = min(carveSize, min(w, h) / 2)
        val ul = if (disableUpLeftCarved) 0.0 else c
        val ur = if (disableUpRightCarved) 0.0 else c
        val bl = if (disableBottomLeftCarved) 0.0 else c
        val br = if (disableBottomRightCarved) 0.0 else c
        if (colorMask && color.alpha > 0.0) {
            val argb = color.argb()
            renderer.drawRect(c, 0.0, w - c, h, argb)
            renderer.drawRect(0.0, ul, c, h - bl, argb)
            renderer.drawRect(w - c, ur, w, h - br, argb)
        }
        val o = outLineSize
        if (o <= 0.0 || outLineColor.alpha <= 0.0) return
        val argb = outLineColor.argb()
        val a = if (outLineConflict) 0.0 else -o
        renderer.drawRect(a + ul, a, w - a - ur, a + o, argb)
        renderer.drawRect(a + bl, h - a - o, w - a - br, h - a, argb)
        renderer.drawRect(a, a + ul, a + o, h - a - bl, argb)
        renderer.drawRect(w - a - o, a + ur, w - a, h - a - br, argb)
        // The diagonal step of each cut corner
        if (ul > o) renderer.drawRect(a + o, a + o, a + ul, a + ul, argb)
        if (ur > o) renderer.drawRect(w - a - ur, a + o, w - a - o, a + ur, argb)
        if (bl > o) renderer.drawRect(a + o, h - a - bl, a + bl, h - a - o, argb)
        if (br > o) renderer.drawRect(w - a - br, h - a - br, w - a - o, h - a - o, argb)
    }

    // Adds the outline colour rgba and outLineSize to the animated numbers
    override val animCount get() = 25

    override fun animGet(i: Int) = when {
        i < 20 -> super.animGet(i)
        i < 24 -> outLineColor.at(i - 20)
        else -> outLineSize
    }

    override fun animSet(i: Int, value: Double) = when {
        i < 20 -> super.animSet(i, value)
        i < 24 -> outLineColor.put(i - 20, value)
        else -> outLineSize = value
    }
}

fun CarvedRectangle(init: CarvedRectangle.() -> Unit) = CarvedRectangle().apply(init)
