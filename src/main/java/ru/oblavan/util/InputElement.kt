/*
 * A text field that keeps its typed string in value and rebuilds its shown content each frame
 * before transform. It shows a dimmed placeholder when empty and unfocused, and while focused a
 * caret blinks once a second. handleInput edits value and keeps only strings that fully match
 * pattern.
 */
package ru.oblavan.util

import org.lwjgl.input.Keyboard
import ru.oblavan.uiengine.element.TextElement

class InputElement : TextElement() {
    var value: String = ""
    var focused: Boolean = false
    var pattern: Regex = textPattern
    var placeholder: String = ""

    init {
        beforeTransform {
            color.alpha = if (value.isEmpty() && !focused) 0.5 else 1.0

            content = when {
                !focused && value.isEmpty() -> placeholder
                !focused -> value
                System.currentTimeMillis() % 1000 > 500 -> "${value}_"
                else -> "$value "
            }
        }
        shadow = true
    }

    fun handleInput(c: Char, keyCode: Int) {
        if (keyCode == Keyboard.KEY_BACK && value.isNotEmpty()) {
            value = value.substring(0, value.length - 1)
            return
        }
        // Carriage return becomes a newline, so Enter adds a line break only if the pattern allows
        // one; a backspace on an empty value falls through to the pattern check.
        val actualChar = if (c == '\r') '\n' else c

        if ((value + actualChar).matches(pattern)) {
            value += actualChar
        }
    }
}
