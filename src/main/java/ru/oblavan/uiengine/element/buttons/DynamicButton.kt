package ru.oblavan.uiengine.element.buttons

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.V3

/**
 * A 19-high button: dynamicSizeX wide, or the text's width plus padding. It brightens while
 * hovered or selected and dims while disabled (clicks still reach it: callers check disable).
 */
class DynamicButton(text: String, colorButton: ColorButton) : CarvedRectangle() {
    private val label = +TextElement().apply {
        align = CENTER
        origin = CENTER
        offset = V3(0.0, 0.5)
    }
    var text: String = text
        set(value) {
            field = value
            label.content = value
        }
    var dynamicSizeX = 0.0
    var disable = false
    var select = false
    /** The text is a single glyph: nudged to the glyph's optical centre. */
    var onlyEmoji = false
    private var shownAlpha = 0.62

    init {
        label.content = text
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(0.0, 19.0)
        color = colorButton.color
        color.alpha = shownAlpha
        outLineColor = colorButton.color
    }

    override fun layoutFrame() {
        size.x = if (dynamicSizeX > 0.0) dynamicSizeX else label.size.x + 14.0
        label.offset.x = if (onlyEmoji) 1.0 else 0.0
        val alpha = if (disable) 0.28 else if (hovered || select) 1.0 else 0.62
        if (alpha == shownAlpha) return
        shownAlpha = alpha
        animate(0.13, Easings.CIRC_OUT) {
            color.alpha = alpha
            outLineColor.alpha = if (disable) 0.28 else 1.0
            label.color.alpha = if (disable) 0.5 else 1.0
        }
    }
}
