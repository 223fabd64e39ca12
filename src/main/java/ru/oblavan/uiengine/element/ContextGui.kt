package ru.oblavan.uiengine.element

import dev.xdark.clientapi.gui.Screen
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_DARK
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.V3

/** The screen the host shows while a ContextGui is open. */
class ContextGuiScreen(val gui: ContextGui) : Screen

/**
 * A full-screen gui: open() shows its screen through the host, the engine draws rootElement
 * (screen-sized) while it is open, then its context menu and tooltip at the pointer. Escape closes
 * it; it counts as closed once the host shows another screen.
 */
open class ContextGui {
    val rootElement = RectangleElement()
    var opened = false
    internal val screen = ContextGuiScreen(this)
    internal val inputs = mutableListOf<InputElement>()
    internal var tooltip: RectangleElement? = null
    internal var contextMenu: RectangleElement? = null
    private var tooltipText = ""

    open fun open() {
        UIEngine.gui?.let { if (it !== this) it.close() }
        UIEngine.gui = this
        opened = true
        UIEngine.clientApi.minecraft().displayScreen(screen)
    }

    open fun close() {
        opened = false
        sendToolTip()
        contextMenu = null
        if (UIEngine.gui === this) UIEngine.gui = null
        val minecraft = UIEngine.clientApi.minecraft()
        if (minecraft.currentScreen() === screen) minecraft.displayScreen(null)
    }

    /** Shows text beside the pointer; an empty text hides it. */
    fun sendToolTip(text: String = "") {
        if (text == tooltipText) return
        tooltipText = text
        tooltip = if (text.isEmpty()) null else CarvedRectangle {
            carveSize = 2.0
            outLineSize = 1.0
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE
            val label = +TextElement {
                localDisable = true
                lineHeight = 10.0
                emptyLineHeight = 10.0
                content = text
                offset = V3(5.0, 4.0)
            }
            size = V3(label.size.x + 10.0, label.size.y + 7.0)
        }
    }

    /** A menu at the pointer: a click on an item runs its action, any click closes the menu. */
    fun sendContextMenu(vararg items: ContextDataMenu) {
        val font = UIEngine.clientApi.fontRenderer()
        val width = (items.maxOfOrNull { font.getStringWidth("${it.icon} ${it.text}") } ?: 0) + 14.0
        contextMenu = CarvedRectangle {
            carveSize = 2.0
            outLineSize = 1.0
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE
            offset = V3(UIEngine.mouseX, UIEngine.mouseY)
            val list = +Flex {
                flexDirection = FlexDirection.DOWN
                offset = V3(1.0, 1.0)
                items.forEach { item ->
                    +RectangleElement().apply {
                        size = V3(width, 15.0)
                        color = Color(42, 102, 189, 0.0)
                        +TextElement {
                            localDisable = true
                            content = "${item.icon} ${item.text}"
                            align = LEFT
                            origin = LEFT
                            offset = V3(5.0, 0.5)
                        }
                        onHover { color.alpha = if (hovered) 1.0 else 0.0 }
                        onLeftClick { item.hover() }
                    }
                }
                update()
            }
            size = V3(width + 2.0, list.size.y + 2.0)
        }
    }
}
