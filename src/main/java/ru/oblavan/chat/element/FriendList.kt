/*
 * A popup panel for picking friends from the cached social nodes, with a search box, a masked
 * scrolling list and accept/cancel buttons. The list is rebuilt inside friendFlex's afterRender
 * hook whenever the search text differs from oldContentSearch. open() resets that value to the
 * sentinel "LOAD" so the first frame after opening always rebuilds; as long as input is limited to
 * allowSymbols, which has no uppercase letters, a typed search can never equal it. Row clicks
 * toggle uuids in uuidSelect, which the rows' icons poll every frame and callers read through
 * listUuid().
 */
package ru.oblavan.chat.element

import java.util.Locale
import ru.oblavan.cacheNode
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.socials.SocialNode
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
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
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.RenderHead

/**
 * nonFilterUuids lists uuids to hide; a new value takes effect only at the next rebuild, which
 * happens when the search text changes or open() is called.
 */
class FriendList(
    gui: MainMenu,
    textAcceptButton: String,
    textCancelButton: String,
    var nonFilterUuids: List<String>,
    clickAcceptButton: () -> Unit,
    clickCancelButton: () -> Unit,
    checkEmptyList: Boolean = false
) : CarvedRectangle() {

    /**
     * Selected uuids are kept in click order, and the toggle in onLeftClick never adds one twice.
     */
    private val uuidSelect: MutableList<String> = mutableListOf()

    /**
     * old search input
     */
    private var oldContentSearch = "LOAD"

    private val inputFriendList = InputElement(gui).apply {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(140.0, 19.0)
        align = TOP
        origin = TOP
        offset = V3(0.0, 7.0)
        color = GRAY_DARK
        outLineColor = GRAY_MIDDLE
        // Search text is capped at 16 characters.
        maxSymbol = 16
        allowSymbols = "qwertyuiopasdfghjklzxcvbnmйцукенгшщзхъфывапролджэячсмитьбюё0123456789_"
        hint = "Поиск по друзьям"

        +TextElement().apply {
            content = "\uE0CD"
            align = RIGHT
            origin = RIGHT
            offset = V3(-6.0, 0.5)
            color = GRAY
        }
    }

    private val friendFlex = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 0.0
        align = TOP_LEFT
        origin = TOP_LEFT
    }.also {
        val scroll = ScrollHandler(it).apply {
            // The visible scroll height of 133 matches the height of the masking rectangle the
            // flex sits in.
            sizeYMain = 133.0
        }

        it.afterRender {
            // The scroll keeps updating every frame, but nothing is rebuilt while the panel is
            // hidden.
            if (!enabled) return@afterRender
            scroll.update()

            val newContent: String = inputFriendList.content
            if (oldContentSearch == newContent) return@afterRender
            oldContentSearch = newContent
            // Old rows are dropped and the scroll returns to the top, so a shorter filtered list
            // starts in view instead of scrolled past its end.
            it.children.clear()
            scroll.position(0.0, false)
            var friendList: List<SocialNode> = cacheNode
                .values
                .filter { node ->
                    val uuid = node.id.toString()
                    // The local player must be present here; its uuid is read again for every
                    // node.
                    val youUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                    node.relation == "FRIEND" &&
                            uuid != youUuid &&
                            !nonFilterUuids.contains(uuid)
                }

            // Matching is a case-insensitive substring test, so searching "ste" keeps a friend
            // named "Steve".
            if (newContent.isNotEmpty()) {
                friendList = friendList.filter {
                    it.name.lowercase(Locale.ROOT)
                        .contains(newContent.lowercase(Locale.ROOT))
                }.toMutableList()
            }

            // With no matches only this placeholder is added, because the map below adds nothing
            // for an empty list.
            if (friendList.isEmpty()) {
                it.apply {
                    +RectangleElement().apply {
                        size = V3(152.0, 133.0)
                        +TextElement().apply {
                            lineHeight = 12.0
                            emptyLineHeight = 12.0
                            content = "Нет друзей\n\uF03B"
                            align = CENTER
                            origin = CENTER
                            scale = V3(1.5, 1.5)
                        }
                    }
                }
            }

            // map is used only for its side effect of adding rows; its result is discarded.
            friendList.map { socialFriendNode ->
                val uuid = socialFriendNode.id.toString()
                val name = socialFriendNode.name

                it.apply {
                    +CarvedRectangle().apply {
                        enabled = false
                        carveSize = 2.0
                        size = V3(152.0, 19.0)
                        // Alpha 0 keeps the row fill invisible until hovering animates it to 1.
                        color = Color(42,102,189,0.0)

                        +RenderHead(socialFriendNode.id, name).apply {
                            size = V3(8.0,8.0)
                            align = LEFT
                            origin = LEFT
                            offset = V3(7.0, 0.0)
                        }

                        val nickName = +TextElement().apply {
                            localDisable = true
                            content = name
                            align = LEFT
                            origin = LEFT
                            offset = V3(19.0, 0.0)
                            // Selections outlive rebuilds, so a rebuilt row starts white if its
                            // friend is already selected.
                            color = if (uuidSelect.contains(uuid)) WHITE else GRAY_LIGHT
                        }

                        val select: TextElement = +TextElement().apply {
                            align = RIGHT
                            origin = RIGHT
                            offset = V3(-6.0, 0.5)
                            color = if (uuidSelect.contains(uuid)) WHITE else GRAY_LIGHT
                            afterRender {
                                // The icon follows uuidSelect each frame while the menu is open,
                                // and content is assigned only when the icon changes.
                                if (!gui.opened) return@afterRender
                                val newSelect = if (uuidSelect.contains(uuid)) "\uE3F2" else "\uE3FB"
                                if (this.content != newSelect) {
                                    this.content = newSelect
                                }
                            }
                        }

                        onHover {
                            animate(0.13, Easings.CIRC_OUT) {
                                color.alpha = if (hovered) 1.0 else 0.0
                                nickName.color = if (hovered) WHITE else GRAY_LIGHT
                                select.color = if (hovered) WHITE else GRAY_LIGHT
                            }

                            // keep selected rows highlighted after the cursor leaves
                            if (!hovered && uuidSelect.contains(uuid)) {
                                animate(0.13, Easings.CIRC_OUT) {
                                    nickName.color = WHITE
                                    select.color = WHITE
                                }
                            }
                        }

                        onLeftClick {
                            // Each click toggles membership, so a second click deselects.
                            if (uuidSelect.contains(uuid)) {
                                uuidSelect.remove(uuid)
                            } else if (!uuidSelect.contains(uuid)) {
                                uuidSelect.add(uuid)
                            }
                        }
                    }
                }
            }
        }
    }

    init {
        // The panel stays hidden until open() is called.
        enabled = false
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(154.0, 201.0)
        align = CENTER
        origin = CENTER
        color = GRAY_DARK
        outLineColor = GRAY_MIDDLE

        +RectangleElement().apply {
            size = V3(152.0, 133.0)
            align = TOP_LEFT
            origin = TOP_LEFT
            // The list area starts 35 units down, below the search box, which ends at 7 + 19 = 26.
            offset = V3(1.0, 35.0)
            color = WHITE
            colorMask = false
            mask = true
            +friendFlex
        }

        +inputFriendList

        DynamicButton(textAcceptButton, ColorButton.BLUE).apply {
            dynamicSizeX = 83.0
            align = BOTTOM_LEFT
            origin = BOTTOM_LEFT
            offset = V3(7.0, -7.0)
            onLeftClick {
                // Clicks still arrive while the button is disabled, so the callback is guarded
                // here.
                if (!disable) {
                    clickAcceptButton()
                }
            }
            afterRender {
                if (!this@FriendList.enabled) return@afterRender
                // Without checkEmptyList, disable is never changed here and accept works with no
                // selection.
                if (checkEmptyList) {
                    disable = uuidSelect.isEmpty()
                }
            }
        }.also {
            +it
        }

        DynamicButton(textCancelButton, ColorButton.RED).apply {
            dynamicSizeX = 52.0
            align = BOTTOM_RIGHT
            origin = BOTTOM_RIGHT
            offset = V3(-7.0, -7.0)
            onLeftClick { clickCancelButton() }
        }.also {
            +it
        }
    }

    /**
     * selected friend uuids
     */
    fun listUuid(): List<String> {
        // Returns the live list, not a copy, so later clicks or a later open() change what the
        // caller holds.
        return uuidSelect
    }

    fun open() {
        // Resetting to the sentinel forces a rebuild on the next frame, even if the search text is
        // unchanged.
        oldContentSearch = "LOAD"
        uuidSelect.clear()
        inputFriendList.resetContent()
        enabled = true
    }

    fun close() {
        // Closing leaves the selection intact, so listUuid() still reports it until the next
        // open().
        enabled = false
    }
}
