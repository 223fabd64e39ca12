/*
 * A panel with a clickable header row that shows or hides a downward flex of content beneath it.
 * Clicking the header flips expanded. The expanded setter resizes the panel, turns the header icon
 * and enables or disables the content. updateSize animates the panel height from the header and,
 * when the panel is open and has children, from the content height, so call it after changing the
 * content's children to keep the height in step.
 */
package ru.oblavan.util

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE

class CollapsibleElement(text: String) : CarvedRectangle() {

    /**
     * Setting this resizes the panel and the header together, but the content only takes the new
     * width.
     */
    var sizeElement: V3 = size
        set(value) {
            field = value
            size = value
            header.size = value
            content.size.x = value.x
        }

    var headerText: String = text
        set(value) {
            field = value
            headerTextElement.content = value
        }

    private val headerTextElement = TextElement().apply {
        content = headerText
        align = LEFT
        origin = LEFT
        offset = V3(7.0)
    }
    private val texture = TextElement().apply {
        content = "\uE0DC"
        align = CENTER
        origin = CENTER
        color = WHITE
    }

    /**
     * Declared after headerTextElement and texture because its initializer adds them as children.
     */
    private val header = +CarvedRectangle().apply {
        carveSize = 2.0
        size = V3(186.0, 19.0)

        +headerTextElement

        +RectangleElement().apply {
            size = V3(8.0, 8.0)
            align = RIGHT
            origin = RIGHT

            offset = V3(x = -7.0)
            +texture
        }

        onLeftClick { expanded = !expanded }
    }

    val content = +Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 0.0

        size = V3(186.0, 0.0)
        align = TOP_LEFT
        origin = TOP_LEFT
        // Offset 19 places the content just below the 19-high header, indented by 7.
        offset = V3(7.0, 19.0)
    }

    init {
        size = V3(186.0, 19.0)
        color = Color(42, 102, 189, 0.28)
        carveSize = 2.0

        outLineColor = Color(42, 102, 189, 0.28)
        outLineSize = 1.0
    }

    var expanded: Boolean = false
        set(value) {
            field = value
            updateSize()

            // Over 0.13 s the icon turns to 0 when opening and to Math.PI when closing.
            animate(0.13, Easings.CIRC_OUT) {
                texture.rotation.degrees = if (value) 0.0 else Math.PI
            }
            content.enabled = value
        }

    fun updateSize() {
        // The flex is updated before its height is read below.
        content.update()
        animate(0.13, Easings.CIRC_OUT) {
            // Example: with content 40 high and expanded true, the height is the header height
            // plus the header offset plus 45; when collapsed or empty, only the header part is
            // used.
            size.y = header.size.y + header.offset.y + if (expanded && content.children.isNotEmpty())
                content.size.y + 5.0
            else 0.0
        }
    }
}
