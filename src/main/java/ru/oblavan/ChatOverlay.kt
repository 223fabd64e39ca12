/*
 * Builds the chat screen's side panel, with a column of four tab buttons and, to their right, the
 * three sections. Only one section is enabled at a time: three of the tabs assign currentSection,
 * and its setter enables the chosen section and disables the others. The fourth tab sends
 * friendsCommand to the chat instead. Each frame the element takes a width of 226 and the scaled
 * screen height, and it shows the panel only while the chat screen is open.
 */
package ru.oblavan

import dev.xdark.clientapi.gui.ChatScreen
import dev.xdark.clientapi.resource.ResourceLocation
import ru.oblavan.chat.ChatSelection
import ru.oblavan.notification.NotificationSection
import ru.oblavan.settings.SettingSection
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_DARK_62
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE

/**
 * Checked at click time, so tab and row clicks do nothing once the host has left the chat screen.
 */
fun isChatScreen() = UIEngine.clientApi.minecraft().currentScreen() is ChatScreen

/**
 * The panel on the left of the game's chat screen: a column of tabs and the section the tab chose.
 */
class ChatOverlay : RectangleElement() {

    val chatSelection = ChatSelection()
    val notificationSection = NotificationSection()
    private val settingSection = SettingSection()
    private val sections = listOf(chatSelection, notificationSection, settingSection)

    var currentSection: GuiSection = chatSelection
        set(value) {
            field = value
            // Compared by identity, so exactly the assigned section stays enabled.
            sections.forEach { it.enabled = it === value }
        }

    private val panel = +RectangleElement()

    private fun tab(texture: ResourceLocation, click: () -> Unit) = CarvedRectangle().apply {
        carveSize = 2.0
        size = V3(19.0, 19.0)
        color = GRAY_DARK_62
        +RectangleElement().apply {
            size = V3(11.0, 11.0)
            align = CENTER
            origin = CENTER
            textureLocation = texture
            color = WHITE
        }
        onHover {
            // Over 0.13 seconds, the tab fades to full alpha while hovered and back to 0.62 when
            // the pointer leaves.
            animate(0.13, Easings.CIRC_OUT) { color.alpha = if (hovered) 1.0 else 0.62 }
        }
        onLeftClick { if (isChatScreen()) click() }
    }

    init {
        align = TOP_LEFT
        origin = TOP_LEFT
        panel.apply {
            +Flex().apply {
                flexDirection = FlexDirection.DOWN
                flexSpacing = 5.0
                offset = V3(7.0, 7.0)
                +tab(chatTexture) { currentSection = chatSelection }
                +tab(notifyTexture) { currentSection = notificationSection }
                +tab(settingsTexture) { currentSection = settingSection }
                +tab(friendTexture) { UIEngine.clientApi.chat().sendChatMessage(friendsCommand) }
            }
            sections.forEach {
                // 33 clears the tabs: their column starts at 7, they are 19 wide, and there is a
                // 7-unit gap (7 + 19 + 7).
                it.offset = V3(33.0, 7.0)
                +it
            }
        }
        // The property initializer sets the backing field without running the setter, so this
        // assignment is what actually disables the other two sections.
        currentSection = chatSelection
        beforeRender {
            // Spans the screen's height, which the notification list's height is taken from.
            size = V3(226.0, UIEngine.clientApi.resolution().scaledHeight.toDouble())
            panel.size = size
            panel.enabled = isChatScreen()
        }
    }
}
