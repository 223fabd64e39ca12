/*
 * Shows a panel of notifications filtered by type in a clipped, scrollable column, with a header
 * holding a title, five filter tabs and a clear-all button. The section keeps the list of
 * Notification objects and the column's contents. updateList rebuilds the column from that list
 * and the saved settings.typeFilterNotify. It runs at init, after a filter tab is clicked and
 * during clear-all. Tab styling, column height and scrolling are refreshed in afterRender
 * callbacks that act only while the chat screen shows this section.
 */
package ru.oblavan.notification

import org.lwjgl.input.Mouse
import ru.oblavan.GuiSection
import ru.oblavan.chatOverlay
import ru.oblavan.isChatScreen
import ru.oblavan.notificationOverlay
import ru.oblavan.data.saveSettings
import ru.oblavan.data.settings
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.sameColor

class NotificationSection: GuiSection() {

    /**
     * listNotifications returns this same mutable list, so code that adds to it must call
     * updateList before the change appears in the column.
     */
    private val mutableListNotifications = mutableListOf<Notification>()
    val listNotifications get() =  mutableListNotifications
    val filter = Flex().apply {
        flexDirection = FlexDirection.RIGHT
        flexSpacing = 10.0
        align = BOTTOM_LEFT
        origin = BOTTOM_LEFT
        offset = V3(7.0, -7.0)
    }
    val title = CarvedRectangle().apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(186.0, 50.0)
            offset.z = 150.0
            color = Color(42, 102,189).also { it.alpha = 0.28 }
            outLineColor = Color(42, 102,189).also { it.alpha = 0.28 }
            +TextElement().apply {
                content = "Уведомления"
                align = LEFT
                origin = LEFT
                offset = V3(7.0, -9.0)
            }
            +filter
            +DynamicButton("Очистить всё", ColorButton.RED).apply {
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(-7.0, 7.0)
                onLeftClick {
                    // At 100 or more entries the list is emptied at once and the column is rebuilt
                    // once. Below that, each entry is passed to notificationOverlay.remove, and
                    // updateList runs after every entry.
                    if (mutableListNotifications.size >= 100) {
                        mutableListNotifications.clear()
                        updateList()
                    } else
                        mutableListNotifications.forEach {
                            notificationOverlay.remove(it)
                            updateList()
                        }
                }
            }
    }

    private val notifications = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 5.0
        reversed = true
        align = TOP_RIGHT
        origin = TOP_RIGHT
    }
    /**
     * The scroll handler drives the notifications column. Its viewport height comes from the
     * column's afterRender, and updateList re-checks whether scrolling is enabled.
     */
    private val scroll = ScrollHandler(notifications)

    fun updateList() {
        notifications.children.clear()
        // Example of the filter: with "streams", only type "streams" is kept. With "other",
        // anything except the three named types is kept. With "all", everything is kept.
        val children = mutableListNotifications.filter {
            val type = it.data.type
            val filter: String = settings.typeFilterNotify
            if (filter == "other") type != "friends_request" && type != "chat_messenger_notify" && type != "streams"
            else filter == type || filter == "all" //Если фильтр и тип не совпадают но в фильтре указано all то отображается
        }
        for (child in children)
            notifications.plus(child)
        scroll.updateEnabled()
    }

    /**
     * Builds one filter tab. It shows the short glyph text when not selected and the full label
     * when its key is the saved filter, with an underline that widens from 5 to 10.
     */
    private fun addFilter(miniText: String, text: String, key: String): RectangleElement = RectangleElement().apply {
        val textCheckbox = TextElement().apply {
            origin = CENTER
            align = CENTER
        }
        +textCheckbox
        val lineCheckbox = RectangleElement().apply {
            size = V3(10.0, 1.0)
            align = BOTTOM
            origin = BOTTOM
            offset = V3(0.0, 2.0)
            color = Color(42, 102,189).also { it.alpha = 0.0 }
        }
        +lineCheckbox
        // Updated by onHover so afterRender can pick the semi-transparent hover colour for an
        // unselected tab.
        var hasHover = false
        onHover {
            hasHover = hovered
        }
        afterRender {
            val shown = isChatScreen() && chatOverlay.currentSection == this@NotificationSection
            if (shown) {
                val typeFilter = settings.typeFilterNotify
                val contentColor = if (typeFilter == key) Color(74, 140, 236)
                else if (hasHover) Color(74, 140, 236, 0.62) else WHITE
                val content = if (typeFilter == key) text else miniText
                val size = if (typeFilter == key) 10.0 else 5.0
                val alpha = if (typeFilter == key) 1.0 else 0.0
                // The text width is measured and the resize animated only when the content
                // changes, so the 0.13 s animation starts once per selection change, not every
                // frame.
                if (textCheckbox.content != content) {
                    val sizeText = UIEngine.clientApi.fontRenderer().getStringWidth(content).toDouble()
                    textCheckbox.content = content
                    animate(0.13, Easings.CIRC_OUT) {
                        this@apply.size = V3(sizeText, 10.0)
                        // The short glyph gets a small (1, 0.5) nudge, and the full label returns
                        // to zero offset.
                        textCheckbox.offset = if (content == miniText) V3(1.0, 0.5) else V3()
                        lineCheckbox.size.x = size
                    }
                }
                if (!textCheckbox.color.sameColor(contentColor)) {
                    textCheckbox.color = contentColor
                    lineCheckbox.color = contentColor
                }
                // Hides the underline on unselected tabs by setting alpha to 0 and shows it at
                // full alpha on the selected one.
                if (lineCheckbox.color.alpha != alpha) {
                    lineCheckbox.color.alpha = alpha
                }
            }
        }
        // Clicking saves the key as the filter, persists the settings and rebuilds the column at
        // once, so the tabs restyle on the next frame.
        onLeftClick {
            settings.typeFilterNotify = key
            saveSettings()
            textCheckbox.color.alpha = 1.0
            updateList()
        }
    }

    init {
        // Consume the mouse wheel delta while the section is hovered
        onHover {
            Mouse.getDWheel()
        }
        // This 186-wide masking rectangle clips the column. Its height starts at 0 and is set in
        // afterRender.
        body + RectangleElement().apply {
            size = V3(186.0, 0.0)
            color = WHITE
            colorMask = false
            mask = true
            +notifications
            notifications.afterRender {
                if (isChatScreen() && chatOverlay.currentSection == this@NotificationSection) {
                    // The height fills the chat overlay below this rectangle, minus a 14 margin.
                    // For example, overlay height 300 and offset.y 60 give 226. It is written only
                    // when it changes.
                    val newSizeY = chatOverlay.size.y - offset.y - 14.0
                    if (size.y != newSizeY) {
                        size.y = newSizeY
                        scroll.sizeYMain = newSizeY
                    }
                    // Scrolling reacts only while the section is hovered.
                    if (this@NotificationSection.hovered && isChatScreen())
                        scroll.update()
                }
            }
        }
        filter.apply {
            +addFilter("\uE0EA", "Все", "all")
            +addFilter("\uE0F7", "Друзья", "friends_request")
            +addFilter("\uE413", "Мессенджер", "chat_messenger_notify")
            +addFilter("\uE3F4", "Стримы", "streams")
            +addFilter("\uE3F1", "Другое", "other")
        }
        body.apply {
            +title
        }
        // Builds the column once so the saved filter applies before any click.
        updateList()
    }
}
