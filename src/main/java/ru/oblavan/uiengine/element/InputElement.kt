package ru.oblavan.uiengine.element

import org.lwjgl.input.Keyboard
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.V3

/**
 * A text field of a gui. A click focuses it (typing); the keys typed while the gui is open go to
 * the focused field drawn last. allowSymbols is lower case: a character is accepted when its
 * lower case is listed (an empty list accepts every printable character).
 */
class InputElement(private val gui: ContextGui) : CarvedRectangle() {
    var content = ""
    var hint = ""
    var allowSymbols = ""
    var maxSymbol = 32
    var enterPress: () -> Unit = {}
    var typing = false
        set(value) {
            if (value) gui.inputs.forEach { if (it !== this) it.typing = false }
            field = value
        }
    private val label = +TextElement().apply {
        localDisable = true
        align = LEFT
        origin = LEFT
        offset = V3(6.0, 0.5)
    }
    private var restOutLine: Color? = null

    init {
        gui.inputs += this
        onLeftClick { typing = true }
    }

    fun resetContent() {
        content = ""
    }

    /** Flashes the outline red. */
    fun failAnimation() {
        val rest = restOutLine ?: outLineColor.copy().also { restOutLine = it }
        animate(0.1) { outLineColor = Color(169, 25, 37) }
            .thenAnimate(0.4, Easings.CIRC_OUT) { outLineColor = rest }
    }

    internal fun key(character: Char, keyCode: Int) {
        when {
            keyCode == Keyboard.KEY_BACK -> content = content.dropLast(1)
            keyCode == Keyboard.KEY_RETURN -> enterPress()
            character >= ' ' && character != '\u007f' && content.length < maxSymbol &&
                    (allowSymbols.isEmpty() || allowSymbols.contains(character.lowercaseChar())) -> content += character
        }
    }

    override fun layoutFrame() {
        val cursor = if (typing && System.currentTimeMillis() % 1000 > 500) "_" else ""
        var shown = if (content.isEmpty()) hint else content + cursor
        val font = UIEngine.clientApi.fontRenderer()
        // Only the end of a long text is shown
        while (shown.length > 1 && font.getStringWidth(shown) > size.x - 20.0) shown = shown.drop(1)
        label.content = shown
        label.color.alpha = if (content.isEmpty()) 0.5 else 1.0
    }
}
