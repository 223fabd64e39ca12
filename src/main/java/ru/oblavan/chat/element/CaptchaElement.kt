/*
 * A centred confirmation panel shows a random five-character code and runs the accept callback
 * only after the user types that code. open() draws a new code and shows the panel, and close()
 * hides it. Pressing Enter in the input and clicking the accept button both go through
 * clickButton. An empty input only refocuses the field, a wrong entry draws a new code and plays
 * the input's fail animation, and a match shows two status glyphs before the accept callback is
 * scheduled. The cancel button calls its callback directly and does not hide the panel itself.
 */
package ru.oblavan.chat.element

import java.util.Random

import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.GRAY_DARK
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.WHITE_62
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3

class CaptchaElement(
    gui: MainMenu,
    textAcceptButton: String,
    textCancelButton: String,
    clickAcceptButton: () -> Unit,
    clickCancelButton: () -> Unit
) : CarvedRectangle() {

    private val captcha = TextElement().apply {
        align = TOP
        origin = TOP
        offset = V3(0.0, 25.0)
        scale = V3(2.0, 2.0)
    }

    private val captchaInput = InputElement(gui).apply {
        carveSize = 2.0
        outLineSize = 1.0

        size = V3(140.0, 19.0)

        align = TOP_LEFT
        origin = TOP_LEFT
        offset = V3(7.0, 51.0)

        color = GRAY_DARK
        outLineColor = GRAY_MIDDLE

        allowSymbols = "qwertyuiopasdfghjklzxcvbnmйцукенгшщзхъфывапролджэячсмитьбюё0123456789_"
        hint = "Введите капчу"

        +TextElement().apply {
            content = "\ue0cb"

            align = RIGHT
            origin = RIGHT
            offset = V3(-6.0, 0.5)

            color = GRAY
        }
    }

    init {
        // Starts hidden, so open() must be called before anything is drawn or clickable.
        enabled = false

        carveSize = 2.0
        outLineSize = 1.0

        size = V3(154.0, 106.0)

        align = CENTER
        origin = CENTER

        color = GRAY_DARK
        outLineColor = GRAY_MIDDLE

        +TextElement().apply {
            content = "Подтверждение"

            align = TOP_LEFT
            origin = TOP_LEFT
            offset = V3(7.0, 7.0)
        }

        +TextElement().apply {
            content = "\ue0cf"

            align = TOP_RIGHT
            origin = TOP_RIGHT
            offset = V3(-7.0, 7.0)

            onHover {
                color = if (hovered) WHITE_62 else WHITE
            }
            onLeftClick {
                // This top-right glyph draws a fresh code and clears the input; it does not close
                // the panel.
                resetCaptcha()
            }
        }

        +captcha

        // Enter runs the same check as the accept button, so both paths obey the same empty and
        // mismatch rules.
        captchaInput.enterPress = { clickButton(clickAcceptButton) }

        +captchaInput

        +DynamicButton(textAcceptButton, ColorButton.BLUE).apply {
            dynamicSizeX = 83.0

            align = BOTTOM_LEFT
            origin = BOTTOM_LEFT

            offset = V3(7.0, -7.0)

            onLeftClick { clickButton(clickAcceptButton) }
        }

        +DynamicButton(textCancelButton, ColorButton.RED).apply {
            dynamicSizeX = 52.0

            align = BOTTOM_RIGHT
            origin = BOTTOM_RIGHT

            offset = V3(-7.0, -7.0)

            onLeftClick { clickCancelButton() }
        }
    }

    /**
     * Clears and refocuses the input, then builds the code from a 62-character pool: 26 uppercase
     * letters, then 26 lowercase letters, then 10 digits, so index 0 gives 'A', 26 gives 'a' and
     * 52 gives '0'.
     */
    private fun resetCaptcha() {
        captchaInput.apply {
            resetContent()
            typing = true
        }

        val alphabet = "abcdefghijklmnopqrstuvwxyz"
        val numbers = "0123456789"
        val alphaNumeric = (alphabet.uppercase() + alphabet.lowercase() + numbers)
        captcha.content = StringBuilder().run {
            val random = Random()
            // The range 0..4 is inclusive, so each code has exactly five characters.
            for (i in 0..4) {
                append(alphaNumeric[random.nextInt(alphaNumeric.length)])
            }
            this.toString()
        }
    }

    fun open() {
        resetCaptcha()
        enabled = true
    }

    fun close() {
        enabled = false
    }

    private fun clickButton(clickAcceptButton: () -> Unit) {
        if (captchaInput.content.isEmpty()) {
            captchaInput.typing = true
            return
        }

        // The comparison is exact and case-sensitive, so typing "ab3xq" for the code "Ab3xQ"
        // counts as a mismatch.
        if (captchaInput.content != captcha.content) {
            resetCaptcha()
            captchaInput.apply {
                typing = true
                failAnimation()
            }
            return
        }

        captcha.content = "\ue3fb"
        // Once the input is emptied, another Enter or click during the delay only hits the
        // empty-input branch, so the accept callback is not scheduled twice.
        captchaInput.resetContent()

        // Both delays start counting from this call, so the second glyph appears before the accept
        // callback fires. The panel stays enabled afterwards unless the callback closes it.
        UIEngine.schedule(0.25) { captcha.content = "\ue3f2" }

        UIEngine.schedule(1.0) { clickAcceptButton() }
    }

}
