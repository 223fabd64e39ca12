/*
 * Runs the messenger window on a ContextGui. The window has a side bar listing every chat, a
 * header naming the selected chat, and a masked, scrollable message list, plus three under menus
 * for creating a chat, a group's settings and rewards. The window reads the ChatSelection store
 * lazily: before each render it compares the store's revision with the one it last built from, and
 * calls update only when they differ. update rebuilds the side bar from scratch but appends
 * message rows only past shownMessages, so existing rows are kept. openChat closes the under menus
 * and resets the shown state before its first update.
 */
package ru.oblavan.chat.ui

import java.util.UUID
import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.element.FolderChat
import ru.oblavan.chat.element.MessageChat
import ru.oblavan.chat.ui.under.CreateChatMenu
import ru.oblavan.chat.ui.under.RewardP13NMenu
import ru.oblavan.chat.ui.under.SettingChatMenu
import ru.oblavan.data.ChatData
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.RenderHead

/**
 * The messenger: a side bar with the chats, a header with the selected chat and its messages.
 * The under menus are the last children of rootElement, so they cover the whole screen.
 */
class MainMenu(val chatSelection: ChatSelection) : ContextGui() {

    val smiles = listOf(":)", ":(", ":D", "<3", ";)", ":P", ":O", "xD")
    /**
     * An id with no chat in the store counts as no selection: update shows the prompt title and
     * builds no message rows.
     */
    var selectChatId = ""

    val createChatMenu = CreateChatMenu(this, chatSelection)
    val settingChatMenu = SettingChatMenu(this, chatSelection)
    val rewardP13NEMenu = RewardP13NMenu(this)

    /** Store revision the side bar and the message rows were last built from. */
    private var revision = -1
    /**
     * The number of the selected chat's messages already turned into rows; new rows are appended
     * from this index on.
     */
    private var shownMessages = 0
    /**
     * Compared by identity in update, so a chat replaced in the store by updateChats refreshes the
     * header even though its id is unchanged.
     */
    private var shownChat: ChatData? = null

    private val chatList = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 2.0
        align = TOP_LEFT
        origin = TOP_LEFT
    }
    private val chatScroll = ScrollHandler(chatList)

    private val messageList = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 4.0
        align = TOP_LEFT
        origin = TOP_LEFT
        offset = V3(7.0, 0.0)
    }
    private val messageScroll = ScrollHandler(messageList)

    private val messageBox = RectangleElement().apply {
        size = V3(295.0, 250.0)
        align = TOP_LEFT
        origin = TOP_LEFT
        offset = V3(150.0, 27.0)
        color = WHITE
        colorMask = false
        mask = true
        +messageList
    }

    /** True while the pointer is over the message box. */
    val hoverListMessages get() = opened && messageBox.hovered

    private val title = TextElement().apply {
        localDisable = true
        align = LEFT
        origin = LEFT
        offset = V3(7.0, 0.5)
    }

    private val settingsButton = DynamicButton("Настройки", ColorButton.BLUE).apply {
        enabled = false
        align = RIGHT
        origin = RIGHT
        offset = V3(-4.0, 0.0)
        onLeftClick {
            // Ignored while an under menu covers the window, like every other control here.
            if (hasOpenUnderMenu()) return@onLeftClick
            chatSelection.getChatData(selectChatId)?.let { settingChatMenu.open(it) }
        }
    }

    init {
        messageScroll.sizeYMain = messageBox.size.y
        rootElement.apply {
            +CarvedRectangle().apply {
                carveSize = 3.0
                outLineSize = 1.0
                size = V3(445.0, 280.0)
                align = CENTER
                origin = CENTER
                color = Color(28, 28, 28)
                outLineColor = GRAY_MIDDLE

                // Side bar: the folder tile, the chats and the create button
                +RectangleElement().apply {
                    size = V3(150.0, 280.0)
                    color = Color(38, 38, 38)
                    +FolderChat(this@MainMenu).apply { offset = V3(0.0, 4.0) }
                    +RectangleElement().apply {
                        size = V3(114.0, 240.0)
                        offset = V3(33.0, 4.0)
                        color = WHITE
                        colorMask = false
                        mask = true
                        chatScroll.sizeYMain = size.y
                        +chatList
                        afterRender {
                            // The list's scrolling is updated only while the pointer is over it
                            // and no under menu is open.
                            if (hovered && !hasOpenUnderMenu()) chatScroll.update()
                        }
                    }
                    +DynamicButton("Создать беседу", ColorButton.BLUE).apply {
                        dynamicSizeX = 114.0
                        align = BOTTOM
                        origin = BOTTOM
                        offset = V3(15.0, -6.0)
                        onLeftClick {
                            if (!hasOpenUnderMenu()) createChatMenu.open()
                        }
                    }
                }
                // Header with the selected chat
                +RectangleElement().apply {
                    size = V3(295.0, 24.0)
                    offset = V3(150.0, 0.0)
                    color = Color(38, 38, 38, 0.62)
                    +title
                    +settingsButton
                }
                +messageBox
                // The rows' tooltips go when the pointer leaves the box
                messageBox.onHover { if (!messageBox.hovered) sendToolTip() }
                messageBox.afterRender {
                    if (hovered && !hasOpenUnderMenu()) messageScroll.update()
                }
            }
            +createChatMenu
            +settingChatMenu
            +rewardP13NEMenu
            // Picks up new chats and messages from the store before anything is drawn
            beforeRender {
                // Cheap when nothing changed, since update runs only on a revision mismatch.
                if (revision != chatSelection.revision) update()
            }
        }
    }

    /**
     * An under menu counts as open while it is enabled; every control of the main window checks
     * this before acting.
     */
    fun hasOpenUnderMenu() = createChatMenu.enabled || settingChatMenu.enabled || rewardP13NEMenu.enabled

    fun openChat(chatId: String) {
        // All under menus are shut, so the new chat is not left behind a menu that belongs to the
        // previous one.
        createChatMenu.close()
        settingChatMenu.enabled = false
        rewardP13NEMenu.close()
        selectChatId = chatId
        // Clearing shownChat makes update rewrite the title and the settings button, even when the
        // same chat is opened again.
        shownChat = null
        messageList.children.forEach { it.enabled = false }
        messageList.children.clear()
        shownMessages = 0
        update()
    }

    fun closeMenu() {
        close()
    }

    /**
     * How far the list can scroll. For example, a 400-high list in the 250-high box gives 150, and
     * a list shorter than the box gives 0.
     */
    private fun bottom() = maxOf(0.0, messageList.size.y - messageBox.size.y)

    /** Rebuilds the side bar and the header, and appends rows for the messages not shown yet. */
    private fun update() {
        // Recorded first, so the beforeRender check stays quiet until the store changes again.
        revision = chatSelection.revision
        chatList.children.clear()
        chatSelection.chats.values.forEach { chatList + chatRow(it) }
        chatList.update()
        chatScroll.updateEnabled()

        val chat = chatSelection.getChatData(selectChatId)
        if (chat !== shownChat) {
            shownChat = chat
            // Cut to a text width of 200, which leaves room for the settings button in the
            // 295-wide header.
            title.content = chat?.let { UIEngine.getMessageTrim(chatSelection.titleOf(it), 200) } ?: "Выберите беседу"
            // Only group chats have settings; a personal chat, or no chat, hides the button.
            settingsButton.enabled = chat?.type == "GROUP"
            // A settings menu open for this chat follows the new data; a chat gone closes it
            if (settingChatMenu.enabled) {
                // A chat that is still a group reopens the menu with the fresh data; anything else
                // just disables the menu.
                if (chat?.type == "GROUP") settingChatMenu.open(chat) else settingChatMenu.enabled = false
            }
        }

        val messages = chatSelection.messages[selectChatId].orEmpty()
        // Fewer messages than rows shown means messages were dropped, for instance when
        // updateChats removes the chat. In that case the rows are rebuilt from scratch instead of
        // appended.
        if (chat == null || messages.size < shownMessages) {
            messageList.children.forEach { it.enabled = false }
            messageList.children.clear()
            shownMessages = 0
        }
        if (chat == null) return
        // Measured before appending. The view follows new messages only if it was already within 1
        // unit of the end: with bottom() at 150, an offset of -149.5 gives 149.5 ≥ 149, so it
        // follows.
        val atBottom = -messageList.offset.y >= bottom() - 1.0
        messages.drop(shownMessages).forEach { message ->
            messageList + MessageChat(this, chatSelection, message).apply {
                align = TOP_LEFT
                origin = TOP_LEFT
                enabled = true
            }
        }
        shownMessages = messages.size
        messageList.update()
        messageScroll.updateEnabled()
        // bottom() is computed again from the grown list, so the view lands on the new end.
        if (atBottom) messageScroll.position(-bottom(), false)
    }

    private fun chatRow(chat: ChatData) = CarvedRectangle().apply {
        // Fixed when the row is built; the side bar is rebuilt on every update, so the new
        // highlight appears after openChat's update.
        val selected = chat.id == selectChatId
        carveSize = 2.0
        size = V3(114.0, 22.0)
        color = Color(42, 102, 189, if (selected) 0.62 else 0.0)
        // Non-numbers are dropped here. "3:5" draws the coloured tile, while "abc" or a single
        // number falls back to the other member's head.
        val icon = chat.icon.split(":").mapNotNull { it.toIntOrNull() }
        if (icon.size == 2) {
            +CarvedRectangle().apply {
                carveSize = 1.0
                size = V3(16.0, 16.0)
                align = LEFT
                origin = LEFT
                offset = V3(3.0, 0.0)
                color = chatSelection.getColorIcon(icon[1])
                +TextElement().apply {
                    content = chatSelection.getIconsIcon(icon[0])
                    align = CENTER
                    origin = CENTER
                    offset = V3(1.0, 0.5)
                }
            }
        } else {
            // A chat that has no member besides the local player gets no picture at all.
            val other = chat.members.firstOrNull { it.uuid != UIEngine.clientApi.minecraft().player.uniqueID.toString() }
            if (other != null) +RenderHead(UUID.fromString(other.uuid), other.username).apply {
                size = V3(16.0, 16.0)
                align = LEFT
                origin = LEFT
                offset = V3(3.0, 0.0)
            }
        }
        +TextElement().apply {
            localDisable = true
            content = UIEngine.getMessageTrim(chatSelection.titleOf(chat), 88)
            align = LEFT
            origin = LEFT
            offset = V3(23.0, 0.5)
        }
        onHover {
            // The selected row keeps its 0.62 alpha, and rows do not react while an under menu
            // covers them.
            if (selected || hasOpenUnderMenu()) return@onHover
            animate(0.13, Easings.CIRC_OUT) { color.alpha = if (hovered) 0.28 else 0.0 }
        }
        onLeftClick {
            // Clicking the chat that is already selected does nothing, so its message rows are not
            // rebuilt.
            if (!hasOpenUnderMenu() && chat.id != selectChatId) openChat(chat.id)
        }
    }
}
