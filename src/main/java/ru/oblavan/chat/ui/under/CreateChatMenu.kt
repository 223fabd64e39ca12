/*
 * Builds an overlay for creating a group chat in two steps. First comes a settings card where the
 * user names the chat and picks an icon and a colour, then a friend list that gathers members
 * before the request is sent. Click handlers write the chosen icon and colour indices into plain
 * fields. afterRender hooks read those fields back every frame and restyle the tiles and the
 * preview only when the value differs from what they last drew. Enter in the name field and the
 * next button both go through groupInfoClick, which swaps the cards. open must run before each
 * use, since it resets the selection, the name and the visible card.
 */
package ru.oblavan.chat.ui.under

import java.util.Random
import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.element.FriendList
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BLACK_62
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.GRAY_DARK
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.sameColor

/**
 * Starts hidden. Callers show it with open and hide it with close, and create also hides it after
 * sending the request.
 */
class CreateChatMenu(
                     private val gui: MainMenu,
                     private val chatSelection: ChatSelection) : CarvedRectangle() {
    /**
     * Indices into chatSelection.icons and chatSelection.colors, where 0 is the first entry; open
     * restores both to 0 each time.
     */
    private var selectIcon = 0
    private var selectColor = 0

    private val input: InputElement
    private val groupInfo: CarvedRectangle
    private val friendList: FriendList

    init {
        input = InputElement(gui).apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(140.0, 19.0)
            align = BOTTOM
            origin = BOTTOM
            offset = V3(y = -37.0)
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE
            hint = "Название беседы"
            +TextElement().apply {
                content = "\uE0CB"
                align = RIGHT
                origin = RIGHT
                offset = V3(-6.0, 0.5)
                color = GRAY
            }
        }

        groupInfo = CarvedRectangle().apply {
            enabled = true
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(154.0, 224.0)
            align = CENTER
            origin = CENTER
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE
            +TextElement().apply {
                content = "Иконка беседы"
                align = TOP
                origin = TOP
                offset = V3(y = 7.0)
            }
            // Picks a random icon and colour
            +TextElement().apply {
                content = "\uE0CF"
                align = TOP
                origin = TOP
                offset = V3(1.0, 108.5)
                onHover {
                    color.alpha = if (hovered) 0.62 else 1.0
                }
                // Random.nextInt throws IllegalArgumentException when its bound is 0, so this
                // needs non-empty icon and colour lists. The new indices reach the preview and the
                // tiles through their afterRender hooks on the next frame.
                onLeftClick {
                    selectIcon = Random().nextInt(chatSelection.icons.size)
                    selectColor = Random().nextInt(chatSelection.colors.size)
                }
            }
            val featText = TextElement().apply {
                align = CENTER
                origin = CENTER
                offset = V3(2.125, 1.0625)
                scale = V3(2.125, 2.125)
            }
            // Preview of the selected icon and colour
            +CarvedRectangle().apply {
                carveSize = 2.125
                size = V3(34.0, 34.0)
                align = TOP
                origin = TOP
                offset = V3(y = 65.0)

                +featText

                // Polls the shared indices every frame and writes the glyph and colour only when
                // they differ, so a random pick or a tile click shows up here without any direct
                // call.
                afterRender {
                    val newFeat = chatSelection.getIconsIcon(selectIcon)
                    val newColor = chatSelection.getColorIcon(selectColor)
                    if (featText.content != newFeat) {
                        featText.content = newFeat
                    }
                    if (!sameColor(this.color, newColor)) {
                        this.color = newColor
                    }
                }
            }
            +Flex().apply {
                flexDirection = FlexDirection.RIGHT
                flexSpacing = 5.0
                // A width of 41 holds two 18-wide tiles with the 5 spacing between them (18 + 5 +
                // 18 = 41), so overflowWrap lays the tiles out two per row.
                size = V3(41.0)
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 24.0)
                overflowWrap = true

                chatSelection.icons.forEachIndexed { index, typeIcon ->
                    +CarvedRectangle().apply {
                        // select caches the state this tile last drew; afterRender compares it
                        // with selectIcon so the transition runs once per change rather than every
                        // frame.
                        var select = selectIcon == index
                        carveSize = 1.0
                        outLineSize = if (select) 1.0 else 0.0
                        size = V3(18.0, 18.0)
                        color = if (select) Color(42, 102, 189) else GRAY_MIDDLE
                        outLineColor = Color(255, 255, 255, if (select) 1.0 else 0.28)

                        +TextElement().apply {
                            content = typeIcon
                            align = CENTER
                            origin = CENTER
                            offset = V3(1.125, 0.5625)
                            scale = V3(1.125, 1.125)
                        }

                        onHover {
                            // The selected tile keeps its blue fill and full outline; returning
                            // here stops hover and unhover from dimming it.
                            if (selectIcon == index) {
                                return@onHover
                            }
                            animate(0.13, Easings.CIRC_OUT) {
                                color = if (hovered) {
                                    Color(42, 102, 189)
                                } else {
                                    GRAY_MIDDLE
                                }
                                this@apply.outLineSize = if (hovered) {
                                    1.0
                                } else {
                                    0.0
                                }
                                // Hover only ever uses the faint outline; full outline opacity
                                // comes only from the selection hook below.
                                this@apply.outLineColor.alpha = 0.28
                            }
                        }

                        onLeftClick {
                            if (selectIcon == index) {
                                return@onLeftClick
                            }
                            selectIcon = index
                        }

                        afterRender {
                            // While gui.opened is false the cached select stays unchanged, so a
                            // change made in the meantime is still animated the next time this
                            // runs with the gui open.
                            if (gui.opened) {
                                val newSelect = selectIcon == index
                                if (select != newSelect) {
                                    select = newSelect
                                    animate(0.13, Easings.CIRC_OUT) {
                                        color = if (select) {
                                            Color(42, 102, 189)
                                        } else {
                                            GRAY_MIDDLE
                                        }
                                        outLineSize = if (select) {
                                            1.0
                                        } else {
                                            0.0
                                        }
                                        outLineColor.alpha = if (select) 1.0 else 0.28
                                    }
                                }
                            }
                        }
                    }
                }
            }

            +Flex().apply {
                flexDirection = FlexDirection.RIGHT
                flexSpacing = 5.0
                size = V3(41.0)
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(-7.0, 24.0)
                overflowWrap = true
                chatSelection.colors.forEachIndexed { index, typeColor ->
                    +CarvedRectangle().apply {
                        var select = selectIcon == index
                        carveSize = 1.0
                        outLineSize = if (select) 1.0 else 0.0
                        size = V3(18.0, 18.0)
                        // Colour tiles keep their own fill throughout, so selection and hover show
                        // only through the outline.
                        color = typeColor
                        outLineColor = Color(255, 255, 255, if (select) 1.0 else 0.28)

                        onHover {
                            if (selectColor == index) {
                                return@onHover
                            }
                            animate(0.13, Easings.CIRC_OUT) {
                                this@apply.outLineSize = if (hovered) {
                                    1.0
                                } else {
                                    0.0
                                }
                                this@apply.outLineColor.alpha = 0.28
                            }
                        }

                        onLeftClick {
                            if (selectColor == index) {
                                return@onLeftClick
                            }
                            selectColor = index
                        }

                        afterRender {
                            if (gui.opened) {
                                // Same change detection as the icon tiles, but compared against
                                // selectColor.
                                val newSelect = selectColor == index
                                if (select != newSelect) {
                                    select = newSelect
                                    animate(0.13, Easings.CIRC_OUT) {
                                        outLineSize = if (select) {
                                            1.0
                                        } else {
                                            0.0
                                        }
                                        outLineColor.alpha = if (select) 1.0 else 0.28
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Enter runs the same check as the next button, so an empty name cannot reach the
            // friend list by either route.
            input.enterPress = {
                groupInfoClick()
            }
            +input

            +DynamicButton("Далее \uE40D", ColorButton.BLUE).apply {
                dynamicSizeX = 83.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(7.0, -7.0)
                onLeftClick {
                    groupInfoClick()
                }
            }

            +DynamicButton("Отмена", ColorButton.RED).apply {
                dynamicSizeX = 52.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                onLeftClick {
                    close()
                }
            }
        }
        // The result of the unary plus is kept so create can read the chosen members. The first
        // callback sends the request through create, and the second returns to the settings card.
        // The list starts from an empty ArrayList.
        friendList = +FriendList(gui, "Создать \uE0EB", "Назад", ArrayList(), {
            create()
        }, {
            openMain()
        })

        // Hidden until open is called.
        enabled = false
        carveSize = 3.0
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(z = 150.0)
        color = BLACK_62

        +groupInfo
        +friendList
    }

    private fun create() {
        // Spaces become %n% so the title stays a single token in the space-separated command. For
        // example, "My chat" with icon 2 and colour 5 is sent as "... NOTIFY_CREATE <uuid>
        // My%n%chat 2:5 <uuid>".
        val title = input.content.replace(" ", "%n%")
        val uuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
        // The chosen members are stored under the encoded title, the same string the command
        // carries, before the command is sent.
        chatSelection.addUsersOnCreateChat[title] = friendList.listUuid()
        UIEngine.clientApi.chat().sendChatMessage("/@mss-chat-create-group NOTIFY_CREATE $uuid $title $selectIcon:$selectColor $uuid")
        // Hiding here leaves the name and selection as they are; open resets them the next time.
        enabled = false
    }

    private fun openList() {
        // The two cards are shown one at a time: groupInfo is disabled while the friend list is
        // open and re-enabled by openMain after it closes.
        groupInfo.enabled = false
        friendList.open()
    }

    private fun openMain() {
        friendList.close()
        groupInfo.enabled = true
    }

    private fun groupInfoClick() {
        // Only an empty name is rejected. A name made of spaces passes, and create sends it as
        // repeated %n% tokens.
        if (input.content.isEmpty()) {
            input.failAnimation()
            return
        }
        openList()
    }

    fun open() {
        gui.sendToolTip()
        // Going through openMain means a menu last closed from the friend list reopens on the
        // settings card.
        openMain()
        // Matches the size of the gui's root element, or falls back to V3() when rootElement is
        // null.
        size = gui.rootElement?.size ?: V3()

        // Once gui.opened holds, the tile hooks see these resets and animate the highlight back to
        // the first icon and colour.
        selectIcon = 0
        selectColor = 0
        input.resetContent()

        enabled = true
    }

    fun close() {
        enabled = false
    }
}
