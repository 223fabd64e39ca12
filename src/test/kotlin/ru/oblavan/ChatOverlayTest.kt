/*
 * Drives the chat overlay through host script lines and checks what it shows, the commands it
 * sends and the settings file it writes. Each test starts from the fresh host of HostTest with no
 * settings file. Clicks reach the tabs by position through tab() and reach the switches by their
 * visible text. Persistence is checked twice: saved() parses the file straight after a click, and
 * restart() loads a new host that must read the same values back.
 */
package ru.oblavan

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.data.Settings
import ru.oblavan.data.settings
import ru.oblavan.data.settingsPath

/** The chat overlay, the notification list's filters and the settings. */
class ChatOverlayTest : HostTest() {

    /** The tabs stand in a column at the overlay's top left: chats, notifications, settings, friends. */
    private fun tab(i: Int) = "click 16 ${16 + 24 * i}"

    /**
     * Parses the settings file anew on each call, so an assertion sees only what was written to
     * disk, not what is held in memory.
     */
    private fun saved() = gson.fromJson(String(Files.readAllBytes(settingsPath)), Settings::class.java)

    @Test
    fun `the overlay shows only on the chat screen`() {
        // Before any screen opens, the overlay's title text is absent.
        assertFalse(hasText("Чаты"))
        run("screen chat")
        assertTrue(hasText("Чаты"))
        run("screen none")
        assertFalse(hasText("Чаты"))
        // Escape on the chat screen hides the overlay just as switching to no screen does.
        run("screen chat", "key ESCAPE")
        assertFalse(hasText("Чаты"))
    }

    @Test
    fun `each tab shows its section and the friends tab sends the friends command`() {
        // tab(1) clicks at 16, 40, since 16 + 24 × 1 = 40. The short wait lets the host advance
        // time before the section is read.
        run("screen chat", tab(1), "wait 0.1")
        assertTrue(hasText("Очистить всё") && !hasText("Чаты"))
        run(tab(2))
        assertTrue(hasText("Мессенджер") && hasText("Уведомления") && !hasText("Очистить всё"))
        run(tab(0))
        assertTrue(hasText("Чаты") && !hasText("Мессенджер"))
        run(tab(3))
        // The friends tab sends exactly one chat command and leaves the chats section in view.
        assertEquals(listOf("chat> /friend"), output().filter { it.startsWith("chat>") })
        assertTrue(hasText("Чаты"))
    }

    @Test
    fun `a chat row opens the messenger at that chat, a chat without a title shows the other member`() {
        // Chat c3 has an empty title and the members ME and BOB, so its row must show Bob's nick.
        run(chatLine(), chatLine("c2", "Second"), chatLine("c3", "", members = listOf(ME, BOB)), "screen chat")
        assertTrue(hasText("My chat") && hasText("Second") && hasText("Bob"))
        run("click \"Second\"")
        val gui = chatOverlay.chatSelection.gui
        assertTrue(gui.opened)
        assertEquals("c2", gui.selectChatId)
    }

    @Test
    fun `a chat row shows the icon and colour stored in the chat, any index in range`() {
        val store = chatOverlay.chatSelection
        // The icon field is "index:colour". The asserts expect index 2 to show icons[2], an index
        // of size + 1 to wrap to icons[1], and the unreadable "x" to fall back to icons[0].
        run("server socials:chats [${chatJson("c1", "A", icon = "2:3")},${chatJson("c2", "B", icon = "${store.icons.size + 1}:-1")},${chatJson("c3", "C", icon = "x")}]", "screen chat")
        assertTrue(hasText(store.icons[2]) && hasText(store.icons[1]) && hasText(store.icons[0]))
        // A colour index of -1 wraps to the last colour and an index equal to the size wraps to
        // the first.
        assertTrue(store.getColorIcon(-1).sameAs(store.colors.last()))
        assertTrue(store.getColorIcon(store.colors.size).sameAs(store.colors[0]))
    }

    /**
     * Compares only the red, green and blue fields of the two colours.
     */
    private fun ru.oblavan.uiengine.utility.Color.sameAs(c: ru.oblavan.uiengine.utility.Color) =
        red == c.red && green == c.green && blue == c.blue

    @Test
    fun `a settings switch is written to the file and read back at the next start`() {
        // The waits let a section open before its switches are clicked. Each click toggles one
        // switch and writes the file at once, which the saved() checks below rely on.
        run("screen chat", tab(2), "click \"Уведомления\"", "wait 0.2", "click \"Заявки в друзья\"",
            "click \"Мессенджер\"", "wait 0.2", "click \"Уведомления о сообщениях\"")
        assertFalse(saved().notifyFriendRequests)
        assertFalse(saved().chatSettings.globalNotification)
        assertTrue(saved().notifyFriendJoin)
        run("click \"Вход друга\"", "click \"Начало стрима\"")
        assertFalse(saved().notifyFriendJoin || saved().notifyStreams)
        run("click \"Заявки в друзья\"")
        assertTrue(saved().notifyFriendRequests)
        // The new host reads the file written above, so the values checked in memory come from
        // disk.
        restart()
        assertTrue(settings.notifyFriendRequests)
        assertFalse(settings.notifyStreams || settings.chatSettings.globalNotification)
    }

    @Test
    fun `a filter tab is saved and filters the list, other shows the types without a tab`() {
        // Four notifications of four types, each shown both as a toast and as a list row.
        listOf("friends_request", "streams", "chat_messenger_notify", "server_news").forEach {
            run("server socials:notify ${notifyJson(it, "Type $it")}")
        }
        run("screen chat", tab(1), "wait 0.1")
        fun listed() = host.texts().filter { it.x < 300 && it.text.startsWith("Type") }.map { it.text }.toSet()
        // Four toasts plus four list rows give 8 texts before any filter is set.
        assertEquals(8, texts().count { it.startsWith("Type ") })
        // Per the next assertion, this glyph is the friends_request filter tab, and choosing it is
        // saved at once.
        run("click \"\uE0F7\"", "wait 0.1")
        assertEquals("friends_request", saved().typeFilterNotify)
        // the toasts at the right still show every type; the list at the left only friends
        assertEquals(setOf("Type friends_request"), listed())
        // Per the assertions, the "other" filter shows only server_news among the four types sent.
        run("click \"\uE3F1\"", "wait 0.1")
        assertEquals("other", saved().typeFilterNotify)
        assertEquals(setOf("Type server_news"), listed())
        // A filter only hides rows; all 4 notifications stay in the list.
        assertEquals(4, chatOverlay.notificationSection.listNotifications.size)
        restart()
        assertEquals("other", settings.typeFilterNotify)
    }
}
