package ru.oblavan.uiengine.element

import dev.xdark.clientapi.render.Renderer
import kotlin.math.max
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.WHITE

/**
 * Text, line by line ("\n"). Unless localDisable, the content goes through the host's
 * formatMessage. The size follows the text: the widest line by the host's font, and
 * lineHeight per line (emptyLineHeight for an empty one).
 */
open class TextElement : RectangleElement() {
    var content = ""
        set(value) { field = value; resize() }
    var lineHeight = 9.0
        set(value) { field = value; resize() }
    var emptyLineHeight = 9.0
        set(value) { field = value; resize() }
    var localDisable = false
        set(value) { field = value; resize() }
    var shadow = false
    private var lines = listOf("")

    private fun resize() {
        if (!UIEngine.ready) return
        val api = UIEngine.clientApi
        val text = if (localDisable) content else api.languageManager().currentLocale.formatMessage(content)
        lines = text.split("\n")
        val font = api.fontRenderer()
        size.x = lines.maxOf { font.getStringWidth(it) }.toDouble()
        size.y = lines.sumOf { if (it.isEmpty()) emptyLineHeight else lineHeight }
    }

    override fun layoutFrame() = resize()

    override fun drawSelf(renderer: Renderer) {
        if (color.alpha < 0.02) return
        val font = UIEngine.clientApi.fontRenderer()
        var y = 0.0
        for (line in lines) {
            val height = if (line.isEmpty()) emptyLineHeight else lineHeight
            if (line.isNotEmpty()) font.drawString(line, 0f, (y + max(0.0, (height - 9.0) / 2)).toFloat(), color.argb(), shadow)
            y += height
        }
    }

    init {
        color = WHITE
        resize()
    }
}

fun TextElement(init: TextElement.() -> Unit) = TextElement().apply(init)
