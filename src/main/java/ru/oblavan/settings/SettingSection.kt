/*
 * Builds a settings panel with two collapsed groups of toggle rows, each row bound to one setting
 * through a getter and setter pair. The init block adds the groups to body and fills them with
 * rows made by addCheckbox. Each row reads its value once when built, and on mouse release flips
 * it, passes it to the setter, restyles the switch inside animate and then calls saveSettings.
 * addCount builds the same row for a setting held as a number.
 */
package ru.oblavan.settings

import ru.oblavan.GuiSection
import ru.oblavan.data.hasGlobalChatNotify
import ru.oblavan.data.saveSettings
import ru.oblavan.data.setChatGlobalNotify
import ru.oblavan.data.settings
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.onMouseUp
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.CollapsibleElement

class SettingSection : GuiSection() {

    init {
        // Both groups start collapsed with 9 units between rows, and body.plus returns the added
        // group so its content can be filled below.
        val chat = body.plus(CollapsibleElement("Мессенджер").also {
            it.expanded = false
            it.content.flexSpacing = 9.0
        })
        val notify = body.plus(CollapsibleElement("Уведомления").also {
            it.expanded = false
            it.content.flexSpacing = 9.0
        })

        // Each row's lambdas read and write one field on settings, and the setter runs on click
        // before saveSettings is called.
        notify.content + addCheckbox("Заявки в друзья", { settings.notifyFriendRequests }, { settings.notifyFriendRequests = it })
        notify.content + addCheckbox("Вход друга", { settings.notifyFriendJoin }, { settings.notifyFriendJoin = it })
        notify.content + addCheckbox("Начало стрима", { settings.notifyStreams }, { settings.notifyStreams = it })

        // This row reads and writes through hasGlobalChatNotify and setChatGlobalNotify rather
        // than a field on settings.
        chat.content + addCheckbox("Уведомления о сообщениях", { hasGlobalChatNotify() }, { setChatGlobalNotify(it) })
    }

    // Two-state toggle backed by a number: 1.0 is "on", 2.0 is "off"
    private fun addCount(text: String, getter: () -> Double, setter: (Double) -> Unit) = RectangleElement().apply {
        // Only exactly 1.0 counts as on, so any other value read here, such as 0.0, draws as off,
        // and the first click turns it into 1.0.
        var checked = getter()
        var line = text
        size = V3(172.0, 13.0)
        val textCheckbox = +TextElement().also { element ->
            line = text
            // Labels over 25 characters are cut to 22 plus "...", giving 25, while "Уведомления о
            // сообщениях" has 24 characters and stays whole.
            if (line.length > 25) {
                line = line.substring(0, 22) + "..."
            }
            element.content = line
            element.origin = LEFT
            element.align = LEFT
        }
        val mark = TextElement().also { element ->
            element.content = if (checked == 1.0) "\uE389" else "\uE0EC"
            element.align = CENTER
            element.origin = CENTER
            element.offset = V3(1.5, 0.0)
            element.color = WHITE
        }
        // The 13-wide knob sits inside the 26-wide track, and aligning it RIGHT for on and LEFT
        // for off puts it at one end or the other.
        val checkbox = CarvedRectangle().apply {
            carveSize = 2.0
            size = V3(13.0, 13.0)
            align = if (checked == 1.0) RIGHT else LEFT
            origin = if (checked == 1.0) RIGHT else LEFT
            color = if (checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
            // Alpha is set after each new Color, which keeps the knob at 1.0 while the track below
            // uses 0.28.
            color.alpha = 1.0
            +mark
        }
        val button = +CarvedRectangle().apply {
            carveSize = 2.0
            size = V3(26.0, 13.0)
            align = RIGHT
            origin = RIGHT
            color = if (checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
            color.alpha = 0.28
            +checkbox
        }

        onHover {
            animate(0.13, Easings.CIRC_OUT) { textCheckbox.color.alpha = if (hovered) 0.62 else 1.0 }
        }
        onMouseUp {
            // A click only ever writes 1.0 or 2.0, whatever value the row started from.
            checked = if (checked == 1.0) 2.0 else 1.0
            setter(checked)
            animate(0.13, Easings.CIRC_OUT) {
                mark.content = if (checked == 1.0) "\uE389" else "\uE0EC"
                button.color = if (checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
                button.color.alpha = 0.28
                checkbox.align = if (checked == 1.0) RIGHT else LEFT
                checkbox.origin = if (checked == 1.0) RIGHT else LEFT
                checkbox.color = if (checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
                checkbox.color.alpha = 1.0
            }
            saveSettings()
        }
    }

    private fun addCheckbox(text: String, getter: () -> Boolean, setter: (Boolean) -> Unit) = RectangleElement().apply {
        // The row keeps its own copy of the value, read once here, and each click flips this copy
        // instead of calling getter again.
        var checked = getter()
        var line = text
        size = V3(172.0, 13.0)
        val textCheckbox = +TextElement().also { element ->
            line = text
            if (line.length > 25) {
                line = line.substring(0, 22) + "..."
            }
            element.content = line
            element.origin = LEFT
            element.align = LEFT
        }
        val mark = TextElement().also { element ->
            element.content = if (checked) "\uE389" else "\uE0EC"
            element.align = CENTER
            element.origin = CENTER
            element.offset = V3(1.5, 0.0)
            element.color = WHITE
        }
        val checkbox = CarvedRectangle().apply {
            carveSize = 2.0
            size = V3(13.0, 13.0)
            align = if (checked) RIGHT else LEFT
            origin = if (checked) RIGHT else LEFT
            color = if (checked) Color(42, 102, 189) else Color(169, 25, 37)
            color.alpha = 1.0
            +mark
        }
        // The track takes the same on or off color as the knob, but at alpha 0.28.
        val button = +CarvedRectangle().apply {
            carveSize = 2.0
            size = V3(26.0, 13.0)
            align = RIGHT
            origin = RIGHT
            color = if (checked) Color(42, 102, 189) else Color(169, 25, 37)
            color.alpha = 0.28
            +checkbox
        }

        // Hovering dims only the label, to alpha 0.62, and restores 1.0 when the pointer leaves.
        onHover {
            animate(0.13, Easings.CIRC_OUT) { textCheckbox.color.alpha = if (hovered) 0.62 else 1.0 }
        }
        onMouseUp {
            // The value is flipped and passed to setter first, so the saveSettings call at the end
            // of this handler runs after the new value is set.
            checked = !checked
            setter(checked)
            animate(0.13, Easings.CIRC_OUT) {
                // Every styled property is set again here because the row built them only once,
                // from the value it started with.
                mark.content = if (checked) "\uE389" else "\uE0EC"
                button.color = if (checked) Color(42, 102, 189) else Color(169, 25, 37)
                button.color.alpha = 0.28
                checkbox.align = if (checked) RIGHT else LEFT
                checkbox.origin = if (checked) RIGHT else LEFT
                checkbox.color = if (checked) Color(42, 102, 189) else Color(169, 25, 37)
                checkbox.color.alpha = 1.0
            }
            saveSettings()
        }
    }
}
