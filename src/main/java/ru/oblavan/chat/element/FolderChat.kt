/*
 * A 30 by 27 tile with a lime 16 by 16 square centred inside it. On hover its background fades in
 * and its outline appears, and both fade out again when the pointer leaves. While the menu's
 * chat-creation panel is enabled, hover changes are ignored, so the tile keeps whatever look it
 * had.
 */
package ru.oblavan.chat.element

import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.GRAY_28
import ru.oblavan.uiengine.utility.V3

class FolderChat(
    private val gui: MainMenu
) : CarvedRectangle() {

    init {
        carveSize = 1.0
        disableUpLeftCarved = true
        disableUpRightCarved = true
        disableBottomLeftCarved = true
        disableBottomRightCarved = true

        size = V3(30.0, 27.0)
        // An alpha of 0.0 keeps the background invisible until hovering raises it to 0.62.
        color = Color(54, 54, 54, 0.0)
        outLineColor = GRAY_28

        +CarvedRectangle().apply {
            carveSize = 1.0
            size = V3(16.0, 16.0)

            align = CENTER
            origin = CENTER

            color = Color(168, 227, 0)
        }

        onHover {
            if (gui.createChatMenu.enabled) return@onHover

            animate(0.13, Easings.CIRC_OUT) {
                color.alpha = if (hovered) 0.62 else 0.0
                // An outline size of 0.0 hides the outline whenever the tile is not hovered.
                outLineSize = if (hovered) 1.0 else 0.0
            }
        }
    }

}
