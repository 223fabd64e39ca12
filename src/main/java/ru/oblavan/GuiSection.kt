package ru.oblavan

import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection

/**
 * A section of the chat overlay: its body is a column in which later children stand above earlier
 * ones; the section takes the body's size, so it is hovered where the body is.
 */
open class GuiSection : RectangleElement() {

    val body = +Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 5.0
        reversed = true
    }

    init {
        beforeRender {
            size.x = body.size.x
            size.y = body.size.y
        }
    }
}
