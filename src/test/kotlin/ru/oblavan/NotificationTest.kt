/*
 * Sends notifications and chat messages as server script lines and checks the toasts at the
 * screen's right and the list in the chat overlay. toasts() separates the two by x position:
 * anything right of 300 is a toast. The tests cover placement and order, button commands that need
 * an open screen, the timeout, the settings and chat rules that suppress a notification, and the
 * cap on buttons.
 */
package ru.oblavan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.data.setChatGlobalNotify
import ru.oblavan.data.setChatIndividualNotify
import ru.oblavan.data.settings

/** The toasts and the notification list. */
class NotificationTest : HostTest() {

    /**
     * A getter, so each use reads the overlay's current list rather than a snapshot.
     */
    private val listed get() = chatOverlay.notificationSection.listNotifications

    /** Texts of the toasts, at the screen's right. */
    private fun toasts() = host.texts().filter { it.x > 300 }.map { it.text }

    /**
     * Wraps notifyJson into one server script line on the notify channel.
     */
    private fun notify(type: String, text: String, timeout: Double = 5.0, buttons: List<Pair<String, String>> = emptyList()) =
        run("server socials:notify ${notifyJson(type, text, timeout, buttons)}")

    @Test
    fun `a server notification is shown at the top right, newest on top, and listed`() {
        // The newline splits the text: "First" is the title, and the rest is shown as the toast's
        // body.
        notify("server_news", "First\nSome words about it")
        notify("server_news", "Second")
        val first = host.texts().first { it.text == "First" }
        val second = host.texts().first { it.text == "Second" }
        // x > 400 places both at the right. The later toast has the smaller y, so the newest
        // stands on top.
        assertTrue(first.x > 400 && second.y < first.y)
        assertTrue(toasts().contains("Some words about it"))
        assertEquals(2, listed.size)
        // click 16 40 is the notifications tab, as tab(1) in ChatOverlayTest.
        run("screen chat", "click 16 40", "wait 0.1")
        assertEquals(2, host.texts().count { it.x < 300 && (it.text == "First" || it.text == "Second") })
    }

    @Test
    fun `a button sends its command and removes the notification, the close glyph removes it, only with a screen`() {
        notify("friends_request", "Bob\nwants to be friends", buttons = listOf("Yes" to "/friend add Bob", "No" to "/friend deny Bob"))
        notify("server_news", "News")
        // With no screen open, the click does nothing: no command is sent and the toast stays.
        run("click \"Yes\"")
        assertTrue(output().none { it.startsWith("chat>") } && toasts().contains("Yes"))
        // Once the chat screen is open, the same click sends the button's command and removes the
        // toast and its list entry, leaving only News.
        run("screen chat", "click \"Yes\"")
        assertEquals(listOf("chat> /friend add Bob"), output().filter { it.startsWith("chat>") })
        assertFalse(toasts().contains("Bob"))
        assertEquals(listOf("News"), listed.map { it.data.text })
        // The close glyph removes the remaining notification from both the toasts and the list.
        run("click \"\uE0EC\"")
        assertTrue(toasts().isEmpty() && listed.isEmpty())
    }

    @Test
    fun `the timeout bar runs out, then the toast leaves while the list keeps it`() {
        // With a 0.5 s timeout the toast is still shown at 0.25 s and gone by 0.95 s.
        notify("server_news", "Quick", timeout = 0.5)
        run("wait 0.25")
        assertTrue(toasts().contains("Quick"))
        run("wait 0.7")
        assertFalse(toasts().contains("Quick"))
        assertEquals(1, listed.size)
        // The listed entry keeps a progress bar whose width is exactly 180.0 after the timeout.
        // assertEquals compares the doubles with no tolerance.
        assertEquals(180.0, listed[0].progressBar.size.x)
    }

    @Test
    fun `a message toast opens its chat, also drawn over the open messenger`() {
        // A message from Alex in c1 makes a toast titled with the chat name and a body of "nick:
        // text".
        run(chatLine(), chatLine("c2", "Second"), "server socials:messages [${messageJson("m1", "c1", "hello")}]")
        assertTrue(toasts().containsAll(listOf("My chat", "Alex: hello")))
        assertEquals("chat_messenger_notify", listed.single().data.type)
        run("screen chat", "click \"Alex: hello\"")
        assertTrue(chatOverlay.chatSelection.gui.opened)
        assertEquals("c1", chatOverlay.chatSelection.gui.selectChatId)
        run("server socials:messages [${messageJson("m2", "c2", "over")}]")
        // A larger index in texts() is taken to mean drawn later, so the toast must come after the
        // messenger's "Настройки".
        assertTrue(texts().indexOf("Alex: over") > texts().indexOf("Настройки"))
        run("click \"Alex: over\"")
        assertEquals("c2", chatOverlay.chatSelection.gui.selectChatId)
    }

    @Test
    fun `clear all empties the list, with a few and with 100 or more`() {
        // Two rounds, with 3 and with 120 notifications, so the clear is checked both below and
        // above 100 entries.
        for (n in listOf(3, 120)) {
            repeat(n) { notify("server_news", "N$it") }
            assertEquals(n, listed.size)
            // The trailing "screen none" closes the overlay so the next round starts from no
            // screen.
            run("screen chat", "click 16 40", "wait 0.1", "click \"Очистить всё\"", "wait 0.1")
            assertTrue(listed.isEmpty(), "$n")
            assertFalse(host.texts().any { it.x < 300 && it.text.startsWith("N") })
            run("screen none")
        }
    }

    @Test
    fun `the settings keep friend requests, friend joins and streams away`() {
        // The settings are changed in memory between sends. Friend requests are off before
        // "Request", and joins go off only after the first "Join".
        settings.notifyFriendRequests = false
        notify("friends_request", "Request")
        notify("friends_join", "Join")
        settings.notifyFriendJoin = false
        settings.notifyStreams = false
        notify("friends_join", "Join2")
        notify("streams", "Stream")
        notify("other", "Other")
        // Only the join sent before its switch went off and the type that no setting covers reach
        // the list.
        assertEquals(listOf("Join", "Other"), listed.map { it.data.text })
    }

    @Test
    fun `a message notifies only from others, unread, not a system line, in a notifying chat, not shown in the messenger`() {
        // Sends one message as a server line. The text defaults to the id, so each listed text
        // shows which case got through.
        fun message(id: String, chat: String = "c1", sender: String = ALEX, text: String = id, readBy: String? = null) =
            run("server socials:messages [${messageJson(id, chat, text, sender, readBy)}]")
        run(chatLine(), chatLine("c2", "Second"))
        // Each send below checks one rule: own message, already read by ME, system line, gift,
        // muted chat, global switch off, and the chat open in the messenger.
        message("own", sender = ME)
        message("read", "c2", readBy = ME)
        message("line", "c2", text = "%c2%TEXT:Alex%n%сменил название")
        message("gift", "c2", text = "%REWARD%P13N:$BOB;Крылья")
        setChatIndividualNotify("c1", false)
        message("muted")
        message("c2on", "c2")
        setChatGlobalNotify(false)
        message("c2off", "c2")
        setChatGlobalNotify(true)
        // With c2 open in the messenger, its next message is not listed.
        chatOverlay.chatSelection.openChat("c2")
        message("shown", "c2")
        // Of all the sends, only c2on passes every rule; its listed text is the chat title, a
        // newline, then "nick: text".
        assertEquals(listOf("Second\nAlex: c2on"), listed.map { it.data.text })
    }

    @Test
    fun `only the first two buttons with text are shown`() {
        // The first button has empty text and is skipped. A and B fill the two slots, so C is not
        // shown.
        notify("server_news", "Choose", buttons = listOf("" to "/none", "A" to "/a", "B" to "/b", "C" to "/c"))
        assertTrue(toasts().containsAll(listOf("A", "B")))
        assertFalse(toasts().contains("C"))
    }
}
