/*
 * Builds one toast element from a NotificationData, made of a carved background holding an
 * optional title with a close glyph, an optional word-wrapped description, up to two action
 * buttons and a thin bar colored by timeoutBarColor. Height accumulates in deltaY as each piece is
 * added, and both the background and outer sizes are set from it only after all children exist.
 * Every click handler here returns early unless a screen is open. The close glyph and the buttons
 * remove this toast from notificationOverlay, while the background opens the chat named by
 * openChatId.
 */
package ru.oblavan.notification

import ru.oblavan.chatOverlay
import ru.oblavan.data.NotificationData
import ru.oblavan.notificationOverlay
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.hexToColor

class Notification(val data: NotificationData) : RectangleElement() {

    /**
     * A 180 by 1 strip anchored to the top center of the background, one unit down, sharing its
     * color with the background outline; nothing in this class changes its width.
     */
    val progressBar: RectangleElement = RectangleElement().apply {
        size = V3(
            180.0,
            1.0
        )
        align = TOP
        origin = TOP
        offset = V3(
            0.0,
            1.0,
        )
        color = hexToColor(data.timeoutBarColor)
    }

    var selection = false

    var remove = false

    init {
        val background = CarvedRectangle()
        with(background) { +progressBar }
        val font = UIEngine.clientApi.fontRenderer()
        var deltaY = 0.0

        val text = data.text
        val localDisable = data.localDisable

        if (!text.isNullOrEmpty()) {
            // Each line is translated unless localDisable is set, and a translated line may itself
            // contain newlines, so it is split again until linesTranslate holds one entry per
            // visual line.
            val linesText = text.split("\n")
            val linesTranslate = ArrayList<String>()
            linesText.forEach {
                val lineFormat = if (localDisable) {
                    it
                } else {
                    UIEngine.clientApi.languageManager().currentLocale.formatMessage(it)
                }
                if (lineFormat.contains("\n")) {
                    lineFormat.split("\n").forEach { line -> linesTranslate.add(line) }
                } else {
                    linesTranslate.add(lineFormat)
                }
            }
            // First line is the title, everything after it is the description
            val field = ArrayList(linesTranslate.joinToString("\n").split("\n", limit = 2))
            // This is always true, because split returns at least one element. The second check,
            // below, is what tells whether a description exists after the title is removed.
            if (field.isNotEmpty()) {
                // The title collapses all whitespace runs to single spaces, so "  Hi\t  there "
                // becomes "Hi there" before getMessageTrim limits it with 159.
                val newContent = field.removeAt(0).trim().replace(Regex("\\s+"), " ").let {
                    UIEngine.getMessageTrim(it, 159)
                }
                val title = with(background) {
                    +TextElement {
                        this.localDisable = localDisable
                        content = newContent
                        align = TOP_LEFT
                        origin = TOP_LEFT
                        offset = V3(
                            7.0,
                            7.0
                        )

                    }
                }
                // The close glyph sits at the top right, and hovering fades it between WHITE and
                // GRAY_LIGHT over 0.13 time units.
                with(background) {
                    +TextElement {
                        content = "\ue0ec"
                        align = TOP_RIGHT
                        origin = TOP_RIGHT
                        offset = V3(
                            -6.0,
                            6.5
                        )
                        onHover {
                            animate(0.13, Easings.CIRC_OUT) {
                                color = if (hovered) GRAY_LIGHT else WHITE
                            }
                        }
                        onLeftClick {
                            if (UIEngine.clientApi.minecraft().currentScreen() == null) return@onLeftClick
                            notificationOverlay.remove(this@Notification)
                        }
                    }
                }
                // Only the title height is added here; the close glyph does not contribute to
                // deltaY.
                deltaY += title.size.y
            }
            // After removeAt(0), a description exists only if the text had a newline; "T\nA\nB"
            // leaves ["A\nB"], while "T" leaves an empty list.
            if (field.isNotEmpty()) {
                deltaY += 5.0
                // Inner newlines become spaces so the font can re-wrap the whole description to
                // 172 wide; "A\nB" is rendered as "A B".
                var newContent = field[0].replace("\n", " ").trim().replace(Regex("\\s+"), " ")
                newContent = font.listFormattedStringToWidth(newContent, 172)
                    .joinToString("\n")
                val description = with(background) {
                    +TextElement {
                        this.localDisable = localDisable
                        lineHeight = 12.0
                        emptyLineHeight = 12.0
                        content = newContent
                        align = TOP_LEFT
                        origin = TOP_LEFT
                        offset = V3(
                            7.0,
                            21.0
                        )
                        color = GRAY_LIGHT
                    }
                }
                deltaY += description.size.y
            }
        }
        val buttons = data.buttons
        if (!buttons.isNullOrEmpty()) {
            // The button row reserves its 19 high buttons plus margins as 21 + 3.
            deltaY += 21.0 + 3.0
            val flex = Flex {
                flexDirection = FlexDirection.RIGHT
                flexSpacing = 5.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(
                    7.0,
                    -7.0
                )
            }
            // Buttons without text are dropped, and only the first two that remain are laid out
            // left to right with 5 units between them.
            buttons.filter { !it.text.isNullOrEmpty() }.take(2).forEach {
                with(flex) {
                    +CarvedRectangle {
                        carveSize = 2.0
                        outLineSize = 1.0
                        val text = +TextElement {
                            content = it.text.toString()
                            origin = CENTER
                            align = CENTER
                        }
                        // Width is the label width plus 7 padding on each side, so a 30 wide label
                        // gives a 44 wide button.
                        size = V3(
                            text.size.x + 7.0 * 2,
                            19.0
                        )
                        outLineConflict = true
                        color = hexToColor(it.color, 0.86)
                        // Outline is slightly brighter than the fill
                        outLineColor = hexToColor(it.color, 1.0)
                        // Each outline channel is raised by 20 over the fill color, with no
                        // clamping in this code.
                        outLineColor.red = outLineColor.red + 20
                        outLineColor.green = outLineColor.green + 20
                        outLineColor.blue = outLineColor.blue + 20
                        onHover {
                            animate(0.13, Easings.CIRC_OUT) {
                                color.alpha = if (hovered) 0.48 else 0.62
                            }
                        }
                        onLeftClick {
                            // Clicks only act while some screen is open, and with none they are
                            // ignored. The close glyph and the toast itself use the same guard.
                            if (UIEngine.clientApi.minecraft().currentScreen() == null) return@onLeftClick
                            if (it.command != null) {
                                // The command runs before the toast is removed, and a null command
                                // still dismisses it.
                                UIEngine.clientApi.chat().sendChatMessage(it.command)
                            }
                            notificationOverlay.remove(this@Notification)
                        }
                    }
                }
            }
            with(background) { +flex }
        } else {
            // Without buttons the height shrinks by 3, so a toast with no text and no buttons ends
            // at 14 - 3 = 11.
            deltaY -= 3.0
        }
        background.carveSize = 2.0
        background.outLineSize = 1.0
        // Final height is 14 plus deltaY; a title of height t, a description of height d and
        // buttons give 14 + t + 5 + d + 24.
        background.size = V3(
            186.0,
            14.0 + deltaY
        )
        // The outer element is 8 wider than the background, and with LEFT alignment that margin
        // falls on the right side.
        size = V3(
            194.0,
            14.0 + deltaY
        )
        background.align = LEFT
        background.origin = LEFT
        background.color = hexToColor(data.backgroundColor, 1.0)
        background.outLineColor = hexToColor(data.timeoutBarColor, 1.0)
        // Background clicks open the chat given by openChatId, either through the already opened
        // chat gui or through chatSelection itself.
        background.onLeftClick {
            if (UIEngine.clientApi.minecraft().currentScreen() == null) return@onLeftClick
            val chatId = data.openChatId
            if (!chatId.isNullOrEmpty()) {
                chatOverlay.chatSelection.apply {
                    if (gui.opened) gui.openChat(chatId) else openChat(chatId)
                }
            }
        }
        +background
    }
}
