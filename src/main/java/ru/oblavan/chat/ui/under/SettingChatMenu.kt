/*
 * Shows a chat-settings overlay with four panels and switches between them: an info panel, an edit
 * panel for the title and icon, a searchable member list, and an add-members friend picker, plus a
 * captcha step before deletion. open() stores the ChatData and shows the info panel; the open*()
 * helpers then enable one panel and close the rest. Most widgets refresh themselves in afterRender
 * callbacks by reading chatData and the local player every frame, and they rebuild or animate only
 * when the value they show has changed. Every change is sent to the server as a chat command built
 * from the chat id and player UUIDs.
 */
package ru.oblavan.chat.ui.under

import com.google.common.collect.Lists

import java.util.Random
import java.util.UUID

import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.element.CaptchaElement
import ru.oblavan.chat.element.FriendList
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.data.ChatData
import ru.oblavan.data.MembersMetadata
import ru.oblavan.data.hasChatIndividualNotify
import ru.oblavan.data.setChatIndividualNotify
import ru.oblavan.uiengine.UIEngine.clientApi
import ru.oblavan.uiengine.UIEngine.schedule
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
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
import ru.oblavan.uiengine.utility.ContextDataMenu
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
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.sameColor
import ru.oblavan.util.RenderHead

/**
 * Starts hidden (enabled = false in init) and is shown only through open(), which supplies the
 * chat. gui is the host menu used for tooltips, context menus and the opened flag; chatSelection
 * provides the icon glyphs and colors that the icon and color indexes refer to.
 */
class SettingChatMenu(
    private val gui: MainMenu,
    private val chatSelection: ChatSelection
) : CarvedRectangle() {

    /**
     * Null until open() runs. Every handler that needs the chat reads it with ?. and returns
     * early, so a missing chat or field leaves the widget as it was.
     */
    private var chatData: ChatData? = null
    /**
     * Index into chatSelection.icons for the edit panel. open() resets it to 0, openChange() loads
     * it from the stored icon, and groupChangeClick() sends it.
     */
    private var selectIcon = 0
    /**
     * Index into chatSelection.colors, handled the same way as selectIcon and sent beside it as
     * "icon:color".
     */
    private var selectColor = 0
    private val input: InputElement
    private val inputMembersList: InputElement
    /**
     * Last search text the member list was built for. "LOAD" differs from the empty string, so the
     * first render after open() or openList() always rebuilds the list.
     */
    private var oldContentMembersSearch = "LOAD"
    private val listMembersFlex: Flex
    private val memberListMain: CarvedRectangle
    private val groupChange: CarvedRectangle
    private val groupInfo: CarvedRectangle
    private val friendList: FriendList
    private val captcha: CaptchaElement
    /**
     * Confirm callback of the friend picker. With nothing selected it returns to the member list.
     * Otherwise it sends one add command per batch of at most five UUIDs and then shows the info
     * panel right away, without waiting for the server.
     */
    private fun addNewMember() {
        val uuidSelect = friendList.listUuid()
        if (uuidSelect.isNotEmpty()) {
            val chatId = chatData?.id ?: return
            // Lists.partition splits the UUIDs into consecutive batches. For example, 12 UUIDs
            // become batches of 5, 5 and 2 at indexes 0, 1 and 2.
            for ((fade, items) in Lists.partition(uuidSelect, 5).withIndex()) {
                // Each batch is scheduled index/10 seconds later, so the three batches above go
                // out at 0.0, 0.1 and 0.2 s instead of all at once.
                schedule(fade / 10.0) {
                    clientApi.chat().sendChatMessage(
                        "/@mss-add-group-members NOTIFY_ADD_GROUP $chatId ${items.joinToString(",")}")
                }
            }
            openMain()
        } else {
            openList()
        }
    }
    init {
        // Title field of the edit panel. openChange() fills it with the current title, and its
        // Enter handler is attached later, where it is added to groupChange.
        input = InputElement(gui).apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(140.0, 19.0)
            align = BOTTOM
            origin = BOTTOM
            offset = V3(0.0, -37.0)
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE
            hint = "Название беседы"
            +TextElement().apply {
                content = "\ue0cb"
                align = RIGHT
                origin = RIGHT
                offset = V3(-6.0, 0.5)
                color = GRAY
            }
        }
        // Search field of the member list. It accepts at most 16 characters from the allowSymbols
        // set (lowercase Latin and Cyrillic letters, digits and underscore). The z offset of 100
        // lifts it above the scrolled list.
        inputMembersList = InputElement(gui).apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(140.0, 19.0)
            align = TOP
            origin = TOP
            offset = V3(0.0, 7.0, 100.0)
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE
            maxSymbol = 16
            allowSymbols =
                "qwertyuiopasdfghjklzxcvbnmйцукенгшщзхъфывапролджэячсмитьбюё0123456789_"
            hint = "Поиск по беседе"
            +TextElement().apply {
                content = "\ue0cd"
                align = RIGHT
                origin = RIGHT
                offset = V3(-6.0, 0.5)
                color = GRAY
            }
        }
        // Vertical list of member rows. Its afterRender rebuilds all rows from chatData whenever
        // the search text differs from oldContentMembersSearch.
        listMembersFlex = Flex().apply {
            flexDirection = FlexDirection.DOWN
            flexSpacing = 0.0
            align = TOP_LEFT
            origin = TOP_LEFT
            afterRender {
                if (!gui.opened) return@afterRender
                val newContent = inputMembersList.content
                // Rows are rebuilt only when the search text changes, not every frame.
                if (oldContentMembersSearch == newContent) return@afterRender
                // The new text is recorded before the null checks below. If any chat field is
                // missing, the list stays empty until the text changes again or openList() resets
                // the sentinel.
                oldContentMembersSearch = newContent
                children.clear()
                // Sets the vertical offset back to 0, so each rebuilt list starts from its top
                // position.
                offset.y = 0.0
                val chatId = chatData?.id ?: return@afterRender
                val chatOperatorsList = chatData?.chatOperatorsList ?: return@afterRender
                val creatorUuid =
                    UUID.fromString(chatData?.creatorId ?: return@afterRender)
                val youUuid = clientApi.minecraft().player.uniqueID
                val youUsername = clientApi.minecraft().player.name
                // The viewer's own role decides below who gets a kick button.
                val youCreator = youUuid == creatorUuid
                val youOperator = chatOperatorsList.contains(youUuid.toString())
                var memberList: MutableList<MembersMetadata> =
                    (chatData?.members ?: return@afterRender).toMutableList()
                // Case-insensitive substring match: "ab" matches "Abby" and "Tab". Empty text
                // keeps every member.
                if (newContent.isNotEmpty()) {
                    memberList = memberList.filter {
                        it.username.lowercase().contains(newContent.lowercase())
                    }.toMutableList()
                }
                // Fills the same 152×133 area as the scroll viewport with a placeholder when no
                // member matches.
                if (memberList.isEmpty()) {
                    +RectangleElement().apply {
                        size = V3(152.0, 133.0)
                        +TextElement().apply {
                            lineHeight = 12.0
                            emptyLineHeight = 12.0
                            content = "Нет участников\n\uF03B"
                            align = CENTER
                            origin = CENTER
                            scale = V3(1.5, 1.5)
                        }
                    }
                } else {
                    // Creator first, then moderators, then everyone else
                    for (member in memberList.sortedBy {
                        // sortedBy is stable, so members keep their original order inside each
                        // rank. The creator is identified by UUID, operators by UUID string in
                        // chatOperatorsList.
                        when {
                            UUID.fromString(it.uuid) == creatorUuid -> 0
                            chatOperatorsList.contains(it.uuid) -> 1
                            else -> 2
                        }
                    }.toMutableList()) {
                        // The string form is kept for the chatOperatorsList lookups and the kick
                        // command, and the parsed UUID is kept for the head render and the
                        // comparisons.
                        val targetId = member.uuid
                        val targetUuid = UUID.fromString(targetId)
                        val targetUsername = member.username
                        val targetCreator = creatorUuid == targetUuid
                        +CarvedRectangle().apply {
                            carveSize = 2.0
                            size = V3(152.0, 19.0)
                            // The row background starts fully transparent. The onHover below
                            // animates only its alpha, between 0 and 1.
                            color = Color(42, 102, 189, 0.0)
                            +Flex().apply {
                                flexDirection = FlexDirection.RIGHT
                                flexSpacing = 5.0
                                align = LEFT
                                origin = LEFT
                                offset = V3(7.0, 0.0)
                                +RenderHead(targetUuid, targetUsername).apply {
                                    size = V3(8.0, 8.0)
                                }
                                +TextElement().apply {
                                    localDisable = true
                                    content = targetUsername
                                    color = WHITE
                                }
                                // A role badge is added only for the creator or an operator. Its
                                // tooltip names the role and is cleared when the pointer leaves.
                                if (targetCreator || chatOperatorsList.contains(targetId)) {
                                    +TextElement().apply {
                                        content = if (targetCreator) "\ue3eb" else "\ue404"
                                        onHover {
                                            if (hovered) gui.sendToolTip(if (targetCreator) "Создатель беседы" else "Модератор беседы")
                                            else gui.sendToolTip()
                                            animate(
                                                0.13,
                                                Easings.CIRC_OUT
                                            ) { color = (if (hovered) GRAY_LIGHT else WHITE) }
                                        }
                                    }
                                }
                            }
                            +Flex().apply {
                                flexDirection = FlexDirection.RIGHT
                                flexSpacing = 7.0
                                align = RIGHT
                                origin = RIGHT
                                offset = V3(-6.0, 0.5)
                                // The kick button appears when the viewer is the creator, or an
                                // operator looking at a non-operator, and the target is neither
                                // the creator nor the viewer. For example, a creator sees it on
                                // operators, but an operator viewing another operator does not.
                                if ((youCreator || (youOperator && !chatOperatorsList.contains(
                                        targetId
                                    ))) && (targetUuid != creatorUuid) && (targetUuid != youUuid)
                                ) {
                                    +TextElement().apply {
                                        content = "\ue415"
                                        color = WHITE
                                        onHover {
                                            if (hovered) gui.sendToolTip("Кикнуть игрока") else gui.sendToolTip()
                                            animate(
                                                0.13,
                                                Easings.CIRC_OUT
                                            ) { color = (if (hovered) GRAY_LIGHT else WHITE) }
                                        }
                                        // Kicking needs confirmation. The "yes" entry first
                                        // returns to the info panel and then sends the kick
                                        // command with this chat id and the target's UUID string;
                                        // the "no" entry does nothing.
                                        onLeftClick {
                                            gui.sendContextMenu(
                                                ContextDataMenu(
                                                    "Да, хочу кикнуть",
                                                    "\ue0eb"
                                                ) { openMain(); clientApi.chat().sendChatMessage("/@mss-kick-group-member NOTIFY_KICK $chatId $targetId") },
                                                ContextDataMenu(
                                                    "Нет, я передумал",
                                                    "\ue0ec"
                                                ) { }
                                            )
                                        }
                                    }
                                }
                            }
                            onHover {
                                animate(0.13, Easings.CIRC_OUT) {
                                    color.alpha = if (hovered) 1.0 else 0.0
                                }
                            }
                        }
                    }
                }
            }
        }
        // Member-list panel: the search field, a clipped scrolling viewport for listMembersFlex,
        // and Add and Back buttons.
        memberListMain = CarvedRectangle().apply {
            enabled = true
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
                offset = V3(1.0, 35.0)
                color = WHITE
                colorMask = false
                mask = true
                val scroll = ScrollHandler(listMembersFlex)
                scroll.sizeYMain = this.size.y
                // A second afterRender on the same Flex, which runs beside the rebuild callback.
                // Scrolling is updated only while the menu is open and the pointer is over the
                // list.
                listMembersFlex.afterRender {
                    if (!gui.opened) return@afterRender
                    if (!listMembersFlex.hovered) return@afterRender
                    scroll.update()
                }
                +listMembersFlex
            }
            +inputMembersList
            +DynamicButton("Добавить \ue3fa", ColorButton.BLUE).apply {
                dynamicSizeX = 83.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(7.0, -7.0)
                onHover {
                    val creatorUuid = chatData?.creatorId ?: return@onHover gui.sendToolTip()
                    val chatOperatorsList =
                        chatData?.chatOperatorsList ?: return@onHover gui.sendToolTip()
                    val youUuid = clientApi.minecraft().player.uniqueID.toString()
                    if (hovered && !(youUuid == creatorUuid || chatOperatorsList.contains(
                            youUuid
                        ))
                    ) gui.sendToolTip(
                        "Добавлять участников может:\n - Создатель беседы\n - Модератор беседы"
                    ) else gui.sendToolTip()
                }
                onLeftClick {
                    val creatorUuid = chatData?.creatorId ?: return@onLeftClick
                    val chatOperatorsList =
                        chatData?.chatOperatorsList ?: return@onLeftClick
                    val youUuid = clientApi.minecraft().player.uniqueID.toString()
                    if (youUuid == creatorUuid || chatOperatorsList.contains(youUuid)) openAddList()
                }
                afterRender {
                    if (!gui.opened) return@afterRender
                    val creatorUuid = chatData?.creatorId ?: return@afterRender
                    val chatOperatorsList =
                        chatData?.chatOperatorsList ?: return@afterRender
                    val youUuid = clientApi.minecraft().player.uniqueID.toString()
                    // Recomputed every frame, so the button follows role changes in chatData
                    // without the panel being reopened.
                    disable = !(youUuid == creatorUuid || chatOperatorsList.contains(youUuid))
                }
            }
            +DynamicButton("Назад", ColorButton.RED).apply {
                dynamicSizeX = 52.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                onLeftClick {
                    openMain()
                }
            }
        }
        // Edit panel: a random-pick button, a live preview, an icon grid, a color grid, the title
        // field, and Save and Back buttons.
        groupChange = CarvedRectangle().apply {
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
                offset = V3(0.0, 7.0)
            }
            +TextElement().apply {
                content = "\ue0cf"
                align = TOP
                origin = TOP
                offset = V3(0.0, 108.0)
                onHover { color.alpha = if (hovered) 0.62 else 1.0 }
                // Picks a random icon and color index within the sizes of chatSelection's lists.
                // The preview and both grids pick up the new indexes on their next render.
                onLeftClick {
                    selectIcon = Random().nextInt(chatSelection.icons.size)
                    selectColor = Random().nextInt(chatSelection.colors.size)
                }
            }
            // Glyph inside the 34×34 preview. Its scale of 2.125 matches the preview's carve size,
            // and its offset is kept in the same 2:1 ratio as the grid cells' offsets.
            val iconBuilder = TextElement().apply {
                align = CENTER
                origin = CENTER
                offset = V3(2.125, 1.0625)
                scale = V3(2.125, 2.125)
            }
            +CarvedRectangle().apply {
                carveSize = 2.125
                size = V3(34.0, 34.0)
                align = TOP
                origin = TOP
                offset = V3(0.0, 65.0)
                +iconBuilder
                // Follows selectIcon and selectColor every frame. The content and color are
                // reassigned only when they differ, which avoids needless updates.
                afterRender {
                    val icon = chatSelection.getIconsIcon(selectIcon)
                    val color = chatSelection.getColorIcon(selectColor)
                    if (iconBuilder.content != icon) iconBuilder.content = icon
                    if (this.color.sameColor(color)) return@afterRender
                    this.color = color
                }
            }
            +Flex().apply {
                flexDirection = FlexDirection.RIGHT
                flexSpacing = 5.0
                size = V3(41.0, 0.0)
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 24.0)
                // With a 41 width and 18-wide cells plus 5 spacing, rows wrap after two cells: 18
                // + 5 + 18 = 41.
                overflowWrap = true

                for ((index, icon) in chatSelection.icons.withIndex()) {
                    +CarvedRectangle().apply {
                        // Local cache of this cell's selected state. afterRender compares it with
                        // selectIcon and animates only on the frame where it flips.
                        var select = selectIcon == index
                        carveSize = 1.0
                        outLineSize = if (select) 1.0 else 0.0
                        size = V3(18.0, 18.0)
                        // The initial look matches the current selection, so opening does not
                        // animate every cell.
                        color = if (select) Color(42, 102, 189) else GRAY_MIDDLE
                        outLineColor = Color(255, 255, 255, if (select) 1.0 else 0.28)
                        +TextElement().apply {
                            content = icon
                            align = CENTER
                            origin = CENTER
                            offset = V3(1.125, 0.5625)
                            scale = V3(1.125, 1.125)
                        }
                        onHover {
                            // The selected cell ignores hover, so the hover animation cannot
                            // overwrite its selected look.
                            if (selectIcon == index) return@onHover
                            animate(0.13, Easings.CIRC_OUT) {
                                color =
                                    if (hovered) Color(42, 102, 189) else GRAY_MIDDLE
                                outLineSize = if (hovered) 1.0 else 0.0
                                outLineColor.alpha = 0.28
                            }
                        }
                        onLeftClick {
                            if (selectIcon == index) return@onLeftClick
                            // Only the index changes here. Every cell's afterRender, including the
                            // one that was selected before, then animates itself into its new
                            // state.
                            selectIcon = index
                        }
                        afterRender {
                            if (!gui.opened) return@afterRender
                            val newSelect = selectIcon == index
                            if (select == newSelect) return@afterRender
                            select = newSelect
                            animate(0.13, Easings.CIRC_OUT) {
                                color = if (select) Color(
                                    42,
                                    102,
                                    189
                                ) else GRAY_MIDDLE
                                outLineSize = if (select) 1.0 else 0.0
                                outLineColor.alpha = if (select) 1.0 else 0.28
                            }
                        }
                    }
                }
            }
            +Flex().apply {
                flexDirection = FlexDirection.RIGHT
                flexSpacing = 5.0
                size = V3(41.0, 0.0)
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(-7.0, 24.0)
                overflowWrap = true

                // Color grid. It works like the icon grid, except each cell's fill is its own
                // color and only the outline shows selection.
                for ((index, color) in chatSelection.colors.withIndex()) {
                    +CarvedRectangle().apply {
                        var select = selectColor == index
                        carveSize = 1.0
                        outLineSize = if (select) 1.0 else 0.0
                        size = V3(18.0, 18.0)
                        this.color = color
                        outLineColor = Color(255, 255, 255, if (select) 1.0 else 0.28)
                        onHover {
                            if (selectColor == index) return@onHover
                            animate(0.13, Easings.CIRC_OUT) {
                                outLineSize = if (hovered) 1.0 else 0.0
                                outLineColor.alpha = 0.28
                            }
                        }
                        onLeftClick {
                            if (selectColor == index) return@onLeftClick
                            selectColor = index
                        }
                        afterRender {
                            if (!gui.opened) return@afterRender
                            val newSelect = selectColor == index
                            if (select == newSelect) return@afterRender
                            select = newSelect
                            animate(0.13, Easings.CIRC_OUT) {
                                outLineSize = if (select) 1.0 else 0.0
                                outLineColor.alpha = if (select) 1.0 else 0.28
                            }
                        }
                    }
                }
            }
            +input.apply {
                // Pressing Enter in the title field saves, just like the Save button.
                enterPress = { groupChangeClick() }
            }
            +DynamicButton("Сохранить \ue0eb", ColorButton.BLUE).apply {
                dynamicSizeX = 83.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(7.0, -7.0)
                onLeftClick {
                    groupChangeClick()
                }
            }
            +DynamicButton("Назад", ColorButton.RED).apply {
                dynamicSizeX = 52.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                onLeftClick {
                    openMain()
                }
            }
        }
        // Info panel shown by openMain(): icon, title, notification toggle, member count, role
        // button, and Delete or Leave plus Back.
        groupInfo = CarvedRectangle().apply {
            enabled = true
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(154.0, 140.0)
            align = CENTER
            origin = CENTER
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE

            // Glyph for the stored chat icon, scaled 1.75 to match the 28×28 frame's carve size.
            val iconBuilder = TextElement().apply {
                align = CENTER
                origin = CENTER
                offset = V3(1.75, 0.875)
                scale = V3(1.75, 1.75)
            }
            // Dark overlay on the icon. onHover shows it only while the creator hovers, as a cue
            // that the icon can be edited.
            val hover = CarvedRectangle().apply {
                enabled = false
                carveSize = 1.0
                size = V3(28.0, 28.0)
                align = CENTER
                origin = CENTER
                color = BLACK_62
                +TextElement().apply {
                    content = "\ue0cf"
                    align = CENTER
                    origin = CENTER
                    offset = V3(1.0, 0.5)
                }
            }
            +CarvedRectangle().apply {
                carveSize = 1.75
                size = V3(28.0, 28.0)
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 7.0)
                +iconBuilder
                +hover
                onHover {
                    val youUuid = clientApi.minecraft().player.uniqueID.toString()
                    val creatorUuid = chatData?.creatorId ?: return@onHover
                    hover.enabled = creatorUuid == youUuid && hovered
                }
                onLeftClick {
                    // Any viewer can click, but openChange() returns without doing anything for
                    // anyone but the creator.
                    openChange()
                }
                // chatData.icon is expected as "iconIndex:colorIndex". For example, "3:7" shows
                // icon 3 on color 7. Values without a colon are ignored, so the frame keeps its
                // current glyph and color.
                afterRender {
                    if (!gui.opened) return@afterRender
                    val icon = chatData?.icon ?: return@afterRender
                    if (!icon.contains(":")) return@afterRender
                    val split = icon.split(":")
                    val idIcon = split[0].toInt()
                    val idColor = split[1].toInt()
                    val newIcon = chatSelection.getIconsIcon(idIcon)
                    val newColor = chatSelection.getColorIcon(idColor)
                    if (iconBuilder.content != newIcon) iconBuilder.content = newIcon
                    if (color.sameColor(newColor)) return@afterRender
                    color = newColor
                }
            }
            +TextElement().apply {
                content = "Название беседы"
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(42.0, 11.0)
                color = GRAY_LIGHT
            }
            +TextElement().apply {
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(42.0, 23.0)
                color = WHITE
                // Copies the chat title into this text only when it changed.
                afterRender {
                    if (!gui.opened) return@afterRender
                    val newTitle = chatData?.title ?: return@afterRender
                    if (this.content == newTitle) return@afterRender
                    localDisable = true
                    content = newTitle
                }
            }
            // Edit button beside the title. The panel-level afterRender enables it only for the
            // creator.
            val change = +TextElement().apply {
                content = "\ue0cb"
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(-6.0, 23.5)
                color = WHITE
                onHover {
                    color.alpha = if (hovered) 0.62 else 1.0
                }
                onLeftClick {
                    openChange()
                }
            }
            +RectangleElement().apply {
                var checked = false
                size = V3(140.0, 13.0)
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 46.0)
                val textCheckBox = +TextElement().apply {
                    content = "${if (checked) "\ue0ed" else "\ue0f8"} Уведомление"
                    origin = LEFT
                    align = LEFT
                    color = GRAY_LIGHT
                }
                val mark = TextElement().apply {
                    content = if (checked) "\ue389" else "\ue0ec"
                    align = CENTER
                    origin = CENTER
                    offset = V3(1.5, 0.0)
                    color = WHITE
                }
                // Knob inside the 26×13 track. Moving its align and origin between LEFT and RIGHT
                // is what slides it; blue means on and red means off.
                val checkBox = CarvedRectangle().apply {
                    carveSize = 2.0
                    size = V3(13.0, 13.0)
                    align = if (checked) RIGHT else LEFT
                    origin = if (checked) RIGHT else LEFT
                    color =
                        if (checked) Color(42, 102, 189) else Color(169, 25, 37)
                    color.alpha = 1.0
                    +mark
                }
                val button =
                    +CarvedRectangle().apply {
                        carveSize = 2.0
                        size = V3(26.0, 13.0)
                        align = RIGHT
                        origin = RIGHT
                        color =
                            if (checked) Color(42, 102, 189) else Color(169, 25, 37)
                        color.alpha = 0.28
                        +checkBox
                    }
                onHover {
                    animate(0.13, Easings.CIRC_OUT) {
                        textCheckBox.color =
                            if (hovered) WHITE else GRAY_LIGHT
                    }
                }
                afterRender {
                    if (!gui.opened) return@afterRender
                    val newCheck = hasChatIndividualNotify(
                        chatData?.id ?: return@afterRender
                    )
                    if (!gui.opened) return@afterRender
                    // Visuals are animated only on the frame where the stored value differs from
                    // the cached one.
                    if (checked == newCheck) return@afterRender
                    checked = newCheck
                    textCheckBox.content = "${if (checked) "\ue0ed" else "\ue0f8"} Уведомления"
                    animate(0.13, Easings.CIRC_OUT) {
                        mark.content = if (checked) "\ue389" else "\ue0ec"
                        button.color =
                            if (checked) Color(42, 102, 189) else Color(169, 25, 37)
                        button.color.alpha = 0.28
                        checkBox.align = if (checked) RIGHT else LEFT
                        checkBox.origin = if (checked) RIGHT else LEFT
                        checkBox.color =
                            if (checked) Color(42, 102, 189) else Color(169, 25, 37)
                        checkBox.color.alpha = 1.0
                    }
                }
                // Writes the inverse of the currently shown state for this chat id.
                onLeftClick {
                    setChatIndividualNotify(
                        chatData?.id ?: return@onLeftClick, !checked
                    )
                }
            }
            +CarvedRectangle().apply {
                carveSize = 2.0
                outLineSize = 1.0
                size = V3(140.0, 33.0)
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 70.0)
                color = GRAY_DARK
                outLineColor = GRAY_MIDDLE
                +TextElement().apply {
                    align = LEFT
                    origin = LEFT
                    offset = V3(7.0, 0.0)
                    afterRender {
                        if (!gui.opened) return@afterRender
                        val players = chatData?.members?.size ?: return@afterRender
                        // For example, a chat with 5 members reads "5 из 100" on the first line
                        // and "участников" on the second.
                        val newContent = "$players из 100\nучастников"
                        if (this.content == newContent) return@afterRender
                        this.content = newContent
                    }
                }
            }.apply {
                +DynamicButton("", ColorButton.BLUE).apply {
                    onlyEmoji = true
                    dynamicSizeX = 19.0
                    align = RIGHT
                    origin = RIGHT
                    offset = V3(-7.0, 0.0)
                    afterRender {
                        if (!gui.opened) return@afterRender
                        val youUuid = clientApi.minecraft().player.uniqueID.toString()
                        val chatOperatorsList =
                            chatData?.chatOperatorsList ?: return@afterRender
                        val creatorUuid =
                            chatData?.creatorId ?: return@afterRender
                        val content = if (creatorUuid == youUuid) "\ue3eb"
                        else if (chatOperatorsList.contains(youUuid)) "\ue404" else "\ue418"
                        if (text == content) return@afterRender
                        text = content
                    }
                    onLeftClick {
                        openList()
                    }
                }
            }
            // remove and leave share the same position. The afterRender below enables exactly
            // one of them: remove for the creator, leave for everyone else.
            val remove =
                +DynamicButton("Удалить \ue3f8", ColorButton.BLUE).apply {
                    // Both buttons start hidden and are switched by the panel-level afterRender
                    // once chatData has a creator id.
                    enabled = false
                    dynamicSizeX = 83.0
                    align = BOTTOM_LEFT
                    origin = BOTTOM_LEFT
                    offset = V3(7.0, -7.0)
                    // Deletion needs two steps: this context-menu confirmation, then the captcha
                    // panel. The delete command itself is sent from the captcha's confirm
                    // callback.
                    onLeftClick {
                        gui.sendContextMenu(
                            ContextDataMenu(
                                "Да, хочу удалить",
                                "\ue0eb"
                            ) {
                                openCaptcha()
                            },
                            ContextDataMenu("Нет, я передумал", "\ue0ec") {}
                        )
                    }
                }

            val leave =
                +DynamicButton("Покинуть \ue415", ColorButton.BLUE).apply {
                    enabled = false
                    dynamicSizeX = 83.0
                    align = BOTTOM_LEFT
                    origin = BOTTOM_LEFT
                    offset = V3(7.0, -7.0)
                    // After confirmation the overlay is hidden, a text announcement is sent, and
                    // the kick command for the viewer's own UUID follows 0.2 s later. Both
                    // commands take the chat id from gui.selectChatId, not from chatData.
                    onLeftClick {
                        gui.sendContextMenu(
                            ContextDataMenu(
                                "Да, хочу покинуть",
                                "\ue0eb"
                            ) {
                                this@SettingChatMenu.enabled = false
                                val youName = clientApi.minecraft().player.name
                                val youUuid =
                                    clientApi.minecraft().player.uniqueID.toString()
                                val chatId = gui.selectChatId

                                clientApi.chat().sendChatMessage(
                                    "/!mss-send NOTIFY_SEND;$chatId %${chatId}%TEXT:$youName покинул(а) беседу"
                                )
                                schedule(0.2) {
                                    clientApi.chat()
                                        .sendChatMessage("/@mss-kick-group-member NOTIFY_KICK $chatId $youUuid")
                                }
                            },
                            ContextDataMenu("Нет, я передумал", "\ue0ec") {}
                        )
                    }
                }
            +DynamicButton("Назад", ColorButton.RED).apply {
                dynamicSizeX = 52.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                onLeftClick {
                    // Back on the info panel hides the whole overlay, while Back on the other
                    // panels returns here through openMain().
                    this@SettingChatMenu.enabled = false
                }
            }
            // Role-based visibility, recomputed every frame: the creator gets the edit button and
            // Delete, and everyone else gets Leave in the same spot.
            afterRender {
                if (!gui.opened) return@afterRender
                val youUuid = clientApi.minecraft().player.uniqueID.toString()
                val creatorUuid =
                    chatData?.creatorId ?: return@afterRender
                change.enabled = creatorUuid == youUuid
                remove.enabled = creatorUuid == youUuid
                leave.enabled = creatorUuid != youUuid
            }
        }
        // Friend picker for adding members. Its confirm callback runs addNewMember() and its back
        // callback returns to the member list. openAddList() sets which UUIDs it excludes before
        // opening it.
        friendList = +FriendList(
            gui,
            "Добавить \ue416",
            "Назад",
            mutableListOf(),
            { addNewMember() },
            { openList() },
            true
        )
        // Final deletion step. The confirm callback sends the delete command with gui.selectChatId
        // and the viewer's UUID, and the back callback returns to the info panel.
        captcha = CaptchaElement(
            gui,
            "Удалить \ue3f8",
            "Назад",
            {
                enabled = false
                val chatId = gui.selectChatId
                val youUuid = clientApi.minecraft().player.uniqueID.toString()

                clientApi.chat().sendChatMessage(
                    "/!mss-delete-group NOTIFY_DELETE $chatId $youUuid"
                )
            },
            { openMain() }
        )
        // Hidden until open(). The 75 z offset and BLACK_62 fill make it a dimmed layer over the
        // host menu, and open() sizes it to the root element.
        enabled = false
        carveSize = 3.0
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(0.0, 0.0, 75.0)
        color = BLACK_62
        +groupInfo
        +groupChange
        +memberListMain
        +friendList
        +captcha
    }

    /**
     * Switches to the edit panel for the creator only; others return with nothing changed. It
     * fills the title field and, when the icon has the "icon:color" form, loads both indexes so
     * the grids and preview start from the stored icon.
     */
    private fun openChange() {
        val chatData = this.chatData ?: return
        val youUuid = clientApi.minecraft().player.uniqueID.toString()
        val creatorUuid = chatData.creatorId
        if (creatorUuid != youUuid) return
        groupInfo.enabled = false
        groupChange.enabled = true
        memberListMain.enabled = false
        friendList.close()
        val title = chatData.title
        input.content = title
        val icon = chatData.icon
        if (icon.contains(":")) {
            val split = icon.split(":")
            val idIcon = split[0].toInt()
            val idColor = split[1].toInt()
            this.selectIcon = idIcon
            this.selectColor = idColor
            input.typing = false
        }
    }

    /**
     * Hides every panel except the captcha and clears the search field, so returning through
     * openMain() starts clean.
     */
    private fun openCaptcha() {
        groupInfo.enabled = false
        groupChange.enabled = false
        memberListMain.enabled = false
        friendList.close()
        captcha.open()
        inputMembersList.resetContent()
    }

    /**
     * Returns to the info panel. It closes the picker and captcha and clears the search text,
     * which makes the member list rebuild the next time it is shown.
     */
    private fun openMain() {
        groupInfo.enabled = true
        groupChange.enabled = false
        memberListMain.enabled = false
        friendList.close()
        captcha.close()
        inputMembersList.resetContent()
    }

    /**
     * Resetting the sentinel forces the member list to rebuild from the current chatData, even
     * when the search text is unchanged.
     */
    private fun openList() {
        oldContentMembersSearch = "LOAD"
        groupInfo.enabled = false
        groupChange.enabled = false
        memberListMain.enabled = true
        friendList.close()
        captcha.close()
    }

    /**
     * Passes the current members' UUIDs to the picker as nonFilterUuids before opening it.
     */
    private fun openAddList() {
        groupInfo.enabled = false
        groupChange.enabled = false
        memberListMain.enabled = false
        chatData?.let { friendList.nonFilterUuids = it.members.map { m -> m.uuid }.toMutableList() }
        friendList.open()
        captcha.close()
    }

    /**
     * Entry point. chatData is set before openMain() so the first frame's afterRender callbacks
     * already see the new chat. Clearing the rows drops members of a previously opened chat.
     */
    fun open(data: ChatData) {
        chatData = data
        openMain()
        gui.sendToolTip()
        // Covers the host's root element, or becomes 0×0 when there is none.
        size = gui.rootElement?.size ?: V3(0.0, 0.0)
        selectIcon = 0
        selectColor = 0
        enabled = true
        listMembersFlex.children.clear()
    }

    /**
     * Save action. An empty title plays the field's fail animation and stays on the edit panel.
     * Otherwise it sends only the changes and returns to the info panel.
     */
    private fun groupChangeClick() {
        if (input.content.isEmpty()) {
            input.failAnimation()
            return
        }
        val chatData = this.chatData
        if (chatData != null) {
            val chatId = chatData.id
            val title = chatData.title
            val icon = chatData.icon
            // Both commands are sent only when the stored icon has the "icon:color" form.
            if (icon.contains(":")) {
                val split = icon.split(":")
                val idIcon = split[0].toInt()
                val idColor = split[1].toInt()
                if (title != input.content) {
                    // Spaces are sent as %n%, so "My chat" goes out as "My%n%chat" and the title
                    // stays one command argument.
                    val newTitle = input.content.replace(" ", "%n%")
                    clientApi.chat()
                        .sendChatMessage("/!mss-rename-group NOTIFY_RENAME $chatId $newTitle")
                }
                // Compares the stored pair with the selected one as strings. For example, stored
                // "3:7" against selected 3 and 2 gives "3:2", so the change command is sent.
                if ("$idIcon:$idColor" != "$selectIcon:$selectColor") {
                    clientApi.chat()
                        .sendChatMessage("/!mss-change-group-icon NOTIFY_CHANGE_ICON $chatId $selectIcon:$selectColor")
                }
            }
        }
        openMain()
    }
}
