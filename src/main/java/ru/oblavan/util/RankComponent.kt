/*
 * Draws a rank badge: a carved rectangle sized to its text and filled with a color taken from
 * codes inside the text. The work runs after each render, but only when text or dark differs from
 * the values saved in oldText and oldDark, so assigning either one is enough to refresh the badge.
 * Text containing §k also makes the fill cycle through hues every frame unless dark is set.
 */
package ru.oblavan.util

import ru.oblavan.clientapi.JavaMod
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.utility.BLACK_0
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.WHITE_62
import ru.oblavan.uiengine.utility.hex
import ru.oblavan.uiengine.utility.hsbToRGB
import ru.oblavan.uiengine.utility.minecraftColor

class RankComponent : CarvedRectangle() {
    var randomMen: Boolean = false
    var oldDark: Boolean = false
    var dark: Boolean = false
    var oldText: String = ""

    var text: String = ""

    private val textElement = +TextElement().apply {
        align = CENTER
        origin = CENTER
        color = WHITE
        shadow = true
    }

    init {
        afterRender {
            if (!dark && text.isNotEmpty() && randomMen) {
                // The hue runs from 0 to 1 every 5000 ms, so 1250 ms into the cycle gives hue
                // 0.25; the packed RGB int is then split into its three bytes.
                val rgb = hsbToRGB(((System.currentTimeMillis() % 5000) / 5000.0).toFloat(), 1f, 1f)
                val red = (rgb shr 16) and 0xFF
                val green = (rgb shr 8) and 0xFF
                val blue = (rgb) and 0xFF

                color = Color(red, green, blue)
            }

            if (dark != oldDark || text != oldText) {
                // Если строка пустая, то главная компонента делается невидимой
                if (text.isEmpty()) {
                    size = V3(0.0, 11.0)
                    color = BLACK_0
                    textElement.content = ""
                } else {
                    randomMen = text.contains("§k")
                    // Есть 2 вида цвета: цвет нашей системы и цвет майна.
                    // Так как тут происходит расчет ширины строки, то нужно будет
                    // вырезать все указатели цвета, в одной части - для расчета ширины, а в другой - для
                    // для получения цвета
                    if (text.contains("¨")) {
                        // цвет нашей системы вида ¨ffffff
                        // вырезаем все указатели §
                        text = text.replace("§.".toRegex(), "")
                        // вытаскиваем цвет
                        val c = if (text.length < 7) "ffffff" else text.substring(1, 7)
                        // The text is rewritten in place, so oldText later holds the stripped
                        // form. The six characters after index 0 are read as hex, so ¨ff0000Admin
                        // gives ff0000 at alpha 0.82, and text shorter than 7 falls back to
                        // ffffff.
                        color = hex(c, 0.82)
                    } else if (text.contains("§")) {
                        // Обычный цвет вида §0
                        val p = if (text.length < 2) "§r" else text.substring(0, 2)
                        // The first two characters, such as §c, pick the color; text shorter than
                        // two characters uses §r.
                        color = minecraftColor(p)
                        color.alpha = 0.82
                    } else {
                        color = WHITE_62
                    }
                    // Теперь вырезаем все эти цвета
                    val prefix = text
                        .replace("§.".toRegex(), "")
                        .replace("¨......".toRegex(), "")
                    // Eight units are added to the font renderer's width of the stripped text, so
                    // a 30-wide prefix gives a 38 by 11 box.
                    val toAdd = 4.0 + 4.0
                    size = V3(JavaMod.clientApi.fontRenderer().getStringWidth(prefix).toDouble() + toAdd, 11.0)
                    textElement.content = prefix
                    textElement.color = WHITE
                    // Dark mode replaces the fill and text colors chosen above.
                    if (dark) {
                        textElement.color = GRAY_LIGHT
                        color = GRAY
                    }
                }
                // Saving both values stops this block from running again until text or dark
                // changes.
                oldText = text
                oldDark = dark
            }
        }
    }
}
