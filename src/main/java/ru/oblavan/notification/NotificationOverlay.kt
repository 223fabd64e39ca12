package ru.oblavan.notification

import java.util.UUID
import ru.oblavan.chatOverlay
import ru.oblavan.data.MssData
import ru.oblavan.data.NotificationData
import ru.oblavan.data.hasChatNotify
import ru.oblavan.data.settings
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3

/**
 * Toasts at the screen's top right, newest on top. Each notification is two elements: the toast,
 * which leaves after its timeout, and the entry listed in the chat overlay's NotificationSection.
 */
class NotificationOverlay : RectangleElement() {

    private class Shown(val toast: Notification, val holder: RectangleElement, val entry: Notification)

    private val shown = mutableListOf<Shown>()

    private val toasts = +Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 5.0
        reversed = true
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(-2.0, 7.0)
    }

    init {
        beforeRender {
            size = UIEngine.overlayContext.size
            // Removals are applied here, outside the loops that asked for them.
            val removed = shown.filter { it.entry.remove }
            if (removed.isEmpty()) return@beforeRender
            removed.forEach { toasts.removeChild(it.holder) }
            shown.removeAll(removed)
            chatOverlay.notificationSection.apply {
                listNotifications.removeAll { it.remove }
                updateList()
            }
        }
    }

    fun show(data: NotificationData) {
        val hidden = when (data.type) {
            "friends_request" -> !settings.notifyFriendRequests
            "friends_join" -> !settings.notifyFriendJoin
            "streams" -> !settings.notifyStreams
            else -> false
        }
        if (hidden) return
        val toast = Notification(data)
        val holder = RectangleElement().apply {
            size = toast.size
            +toast
        }
        val entry = Notification(data)
        shown += Shown(toast, holder, entry)
        toasts + holder
        chatOverlay.notificationSection.apply {
            listNotifications.add(entry)
            updateList()
        }
        toast.progressBar.animate(data.timeout, Easings.NONE) { toast.progressBar.size.x = 0.0 }
        UIEngine.schedule(data.timeout) {
            toast.animate(0.3, Easings.CIRC_OUT) { toast.offset.x = 250.0 }
        }
        UIEngine.schedule(data.timeout + 0.3) { toasts.removeChild(holder) }
    }

    /**
     * Marks the notification (toast or list entry) and its pair; they go at the next frame.
     */
    fun remove(notification: Notification) {
        shown.filter { it.toast === notification || it.entry === notification }.forEach {
            it.toast.remove = true
            it.entry.remove = true
        }
    }

    /**
     * A toast for each new unread message from someone else, in a chat that notifies and that the
     * messenger is not showing; a system line, icon or gift (as MessageChat draws them) makes none.
     */
    fun notifyMessages(list: List<MssData>) {
        val you = UIEngine.clientApi.minecraft().player.uniqueID.toString()
        val selection = chatOverlay.chatSelection
        for (message in list) {
            val chatId = message.chatId
            if (message.senderId == you || !hasChatNotify(chatId)) continue
            if (message.read.any { it.memberId == you }) continue
            val text = message.text
            if ((text.startsWith("%$chatId%") || text.startsWith("%REWARD%")) && ':' in text) continue
            if (selection.gui.opened && selection.gui.selectChatId == chatId) continue
            val chat = selection.getChatData(chatId) ?: continue
            val nick = selection.getUserNick(UUID.fromString(message.senderId))
            show(NotificationData(
                type = "chat_messenger_notify",
                text = "${selection.titleOf(chat)}\n$nick: ${message.text}",
                localDisable = true,
                openChatId = chatId
            ))
        }
    }
}
