package ru.oblavan.chat

import com.google.common.collect.Lists
import java.util.UUID
import ru.oblavan.GuiSection
import ru.oblavan.cacheNicks
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.data.ChatData
import ru.oblavan.data.MssData
import ru.oblavan.isChatScreen
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_DARK_62
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.V3

/**
 * The chat store (filled by the server's channels) and the chat list section that opens the
 * messenger.
 */
class ChatSelection : GuiSection() {

    val icons = listOf(
        "\uE3C0", "\uE3C1", "\uE3C2", "\uE3C3", "\uE3C4", "\uE3C5",
        "\uE3C6", "\uE3C7", "\uE3C8", "\uE3C9", "\uE3CA", "\uE3CB"
    )
    val colors = listOf(
        Color(42, 102, 189), Color(74, 140, 236), Color(0, 170, 170), Color(34, 139, 34),
        Color(168, 227, 0), Color(255, 215, 0), Color(255, 165, 0), Color(230, 100, 20),
        Color(169, 25, 37), Color(220, 20, 60), Color(255, 105, 180), Color(186, 85, 211)
    )

    val chats: MutableMap<String, ChatData> = LinkedHashMap()
    val messages: MutableMap<String, MutableList<MssData>> = mutableMapOf()
    var revision = 0

    /**
     * Friends to add to a chat being created, by its encoded title. The list is copied, as the
     * picker clears the one it hands out when it opens again.
     */
    val addUsersOnCreateChat: MutableMap<String, List<String>> = object : LinkedHashMap<String, List<String>>() {
        override fun put(key: String, value: List<String>) = super.put(key, value.toList())
    }

    val gui = MainMenu(this)

    private val rows = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 3.0
    }

    init {
        body + rows
        body + CarvedRectangle().apply {
            carveSize = 2.0
            size = V3(186.0, 25.0)
            color = Color(42, 102, 189, 0.28)
            +TextElement().apply {
                content = "Чаты"
                align = LEFT
                origin = LEFT
                offset = V3(7.0, 0.0)
            }
        }
        updateRows()
    }

    fun getChatData(chatId: String) = chats[chatId]

    fun getUserNick(uuid: UUID): String = cacheNicks[uuid]
        ?: chats.values.flatMap { it.members }.firstOrNull { it.uuid == uuid.toString() }?.username
        ?: uuid.toString()

    fun getIconsIcon(i: Int) = icons[Math.floorMod(i, icons.size)]

    fun getColorIcon(i: Int) = colors[Math.floorMod(i, colors.size)]

    /** The title; a personal chat without one takes the other member's name. */
    fun titleOf(chat: ChatData): String {
        val you = UIEngine.clientApi.minecraft().player.uniqueID.toString()
        return chat.title.ifEmpty { chat.members.firstOrNull { it.uuid != you }?.username.orEmpty() }
    }

    fun openChat(chatId: String) {
        gui.open()
        gui.openChat(chatId)
    }

    /**
     * Each chat replaces the held one of its id; a chat without the local player among its members
     * is dropped. A chat of ours whose title, encoded as CreateChatMenu encodes it, waits in
     * addUsersOnCreateChat gets those friends.
     */
    fun updateChats(list: List<ChatData>) {
        val you = UIEngine.clientApi.minecraft().player.uniqueID.toString()
        for (chat in list) {
            if (!chat.members.isMetaDataMember(you)) {
                chats.remove(chat.id)
                messages.remove(chat.id)
                continue
            }
            chats[chat.id] = chat
            if (chat.creatorId != you) continue
            val uuids = addUsersOnCreateChat.remove(chat.title.replace(" ", "%n%")) ?: continue
            for ((fade, items) in Lists.partition(uuids, 5).withIndex()) {
                UIEngine.schedule(fade / 10.0) {
                    UIEngine.clientApi.chat().sendChatMessage(
                        "/@mss-add-group-members NOTIFY_ADD_GROUP ${chat.id} ${items.joinToString(",")}")
                }
            }
        }
        revision++
        updateRows()
    }

    /**
     * A held message takes the new read marks; a new one joins its chat. Returns the new ones.
     */
    fun updateMessages(list: List<MssData>): List<MssData> {
        val added = list.filter { message ->
            val held = messages[message.chatId]?.find { it.id == message.id }
            held?.read = message.read
            if (held == null) messages.getOrPut(message.chatId) { mutableListOf() }.add(message)
            held == null
        }
        revision++
        return added
    }

    private fun updateRows() {
        rows.children.clear()
        if (chats.isEmpty()) rows + TextElement().apply { content = "Нет чатов" }
        for (chat in chats.values) {
            val icon = chat.icon.split(":").map { it.toIntOrNull() ?: 0 }
            rows + CarvedRectangle().apply {
                carveSize = 2.0
                size = V3(186.0, 19.0)
                color = GRAY_DARK_62
                +TextElement().apply {
                    content = getIconsIcon(icon[0])
                    color = getColorIcon(icon.getOrElse(1) { 0 })
                    align = LEFT
                    origin = LEFT
                    offset = V3(7.0, 0.5)
                }
                +TextElement().apply {
                    localDisable = true
                    content = titleOf(chat)
                    align = LEFT
                    origin = LEFT
                    offset = V3(21.0, 0.0)
                }
                onHover {
                    animate(0.13, Easings.CIRC_OUT) { color.alpha = if (hovered) 1.0 else 0.62 }
                }
                onLeftClick { if (isChatScreen()) openChat(chat.id) }
            }
        }
        rows.update()
    }
}
