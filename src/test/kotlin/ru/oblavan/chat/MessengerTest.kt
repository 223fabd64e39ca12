/*
 * Opens the messenger on chats built by MessengerHostTest and checks the rows each kind of message
 * text draws, scrolling, copying, the gift view, read marks and time formats. Expected times come
 * from NOON converted to the system zone, so the checks hold in any time zone. Most checks read
 * back the drawn texts; the rest read the host's output lines for the screen, clipboard and
 * personalization calls.
 */
package ru.oblavan.chat

import java.time.OffsetDateTime
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.ALEX
import ru.oblavan.ME

/** The messenger and the gift view. */
class MessengerTest : MessengerHostTest() {

    /**
     * NOON in the machine's own zone, the same conversion the messenger's drawn times go through.
     */
    private val local = OffsetDateTime.parse(NOON).atZoneSameInstant(ZoneId.systemDefault())
    private val hhmm = "%02d:%02d".format(local.hour, local.minute)
    /**
     * Five minutes after NOON, matching the readOn that msg() writes.
     */
    private val readAt = local.plusMinutes(5).let { "%02d:%02d".format(it.hour, it.minute) }

    @Test
    fun `the messenger opens at a chat from the overlay and from a toast, shows new messages and closes with Escape`() {
        // p1 is a personal chat with an empty title.
        chats(chat("g1"), chat("p1", "P2P", ALEX, listOf(ME, ALEX), title = ""))
        messages(msg("m1", "Привет!"))
        open("g1")
        // Opening the messenger switches the screen, and the host reports the new screen's class
        // name.
        assertTrue(menu.opened && output().last() == "screen> ContextGuiScreen")
        assertTrue(hasText("Привет!") && hasText("Настройки") && hasText("Alex"))
        messages(msg("m2", "Ещё одно"))
        assertTrue(hasText("Ещё одно"))
        run("key ESCAPE")
        assertFalse(menu.opened)
        assertEquals("screen> none", output().last())

        messages(msg("m3", "Тук-тук", chatId = "p1"))
        // Clicking the toast opens p1. A personal chat has no settings button.
        run("screen chat", "click \"Тук-тук\"")
        assertTrue(menu.opened && menu.selectChatId == "p1" && hasText("Тук-тук"))
        assertFalse(hasText("Настройки"))
        // closeMenu closes the messenger directly and also resets the screen.
        menu.closeMenu()
        assertFalse(menu.opened)
        assertEquals("screen> none", output().last())
    }

    @Test
    fun `each message type builds its row, and the chat prefix is parsed`() {
        chats(chat("g1"))
        // One message per text form: plain text, icon, system text, reward text, another chat's
        // prefix, a prefix with no kind, an unknown kind and a malformed icon.
        messages(
            msg("m1", "Обычное", ME),
            msg("m2", "%g1%ICON:7:2", ME),
            msg("m3", "%g1%TEXT:Alex%n%вошла:хвост", ME),
            msg("m4", "%REWARD%TEXT:Награда", ME),
            msg("m5", "%g2%TEXT:Чужой", ME),
            msg("m6", "%g1%просто", ME),
            msg("m7", "%g1%FOO:невидимка", ME),
            msg("m8", "%g1%ICON:x:2", ME),
        )
        open("g1")
        // "%g1%ICON:7:2" draws icon 7 exactly once.
        assertTrue(hasText("Обычное") && count(menu.chatSelection.getIconsIcon(7)) == 1)
        // In TEXT, %n% becomes a space and the part after the next ":" is not shown.
        assertTrue(hasText("Alex вошла") && !hasText("хвост") && hasText("Награда"))
        // A prefix for another chat stays as raw text. "%g1%просто" shows its body once.
        assertTrue(hasText("%g2%TEXT:Чужой") && count("просто") == 1)
        // An unknown kind and an icon with an unreadable index draw nothing.
        assertFalse(hasText("невидимка") || hasText("FOO") || hasText("ICON"))
    }

    @Test
    fun `the mouse wheel over the messages brings older ones into view`() {
        chats(chat("g1"))
        // Fifteen messages already read by ME.
        messages(*(1..15).map { msg("m$it", "Старое $it", read = listOf(ME)) }.toTypedArray())
        open("g1")
        assertFalse("Старое 8" in texts())
        // Two wheel steps with the pointer over the messages, each followed by a tick.
        run("move 400 200", "wheel 120", "wait 0", "wheel 120", "wait 0")
        assertTrue("Старое 8" in texts())
    }

    @Test
    fun `a right click on a message copies the nick or the text`() {
        chats(chat("g1"))
        messages(msg("m1", "Скопируй меня", read = listOf(ME)))
        open("g1")
        // A right click on the text or on the nick opens the menu whose entry copies that value.
        run("rclick \"Скопируй меня\"", "click \"Копировать текст\"", "rclick \"Alex\"", "click \"Копировать ник\"")
        assertEquals(listOf("clipboard> Скопируй меня", "clipboard> Alex"), output().filter { it.startsWith("clipboard>") })
    }

    @Test
    fun `the gift view draws the reward, hides on Закрыть, and Открыть opens personalization`() {
        val reward = "55555555-5555-4555-8555-555555555555"
        chats(chat("g1"))
        messages(msg("m1", "%REWARD%P13N:$reward;Шапка"))
        open("g1")
        assertTrue(hasText("Вам прислали подарок"))
        run("click \"Посмотреть подарок\"", "wait 0")
        // The gift view opens over the messenger and asks the host to render the reward's uuid.
        assertTrue(menu.hasOpenUnderMenu() && hasText("Шапка") && "p13n> render $reward" in output())
        run("wait 0", "click \"Закрыть\"")
        assertFalse(menu.hasOpenUnderMenu() || hasText("Персонализация"))
        run("click \"Посмотреть подарок\"", "wait 0", "click \"Открыть\"")
        assertFalse(menu.opened)
        // "Открыть" closes the messenger and then opens personalization, in that order.
        assertEquals(listOf("screen> none", "p13n> openGui"), output().takeLast(2))
    }

    @Test
    fun `a gift with a malformed id leaves the view hidden`() {
        chats(chat("g1"))
        messages(msg("m1", "%REWARD%P13N:not-an-id;Шапка"))
        open("g1")
        // host.run directly, since run() would fail the test on the expected "error>" line.
        host.run("click \"Посмотреть подарок\"")
        assertTrue(output().last().startsWith("error>"))
        assertFalse(menu.hasOpenUnderMenu() || hasText("Персонализация") || output().any { it.startsWith("p13n>") })
    }

    @Test
    fun `read marks follow the readers, the sender's own mark not counted, and a group lists at most 15`() {
        chats(chat("g1"))
        // ME sent and read m1. The sender's own mark is not counted, so one glyph shows.
        messages(msg("m1", "Моё", ME, read = listOf(ME)))
        open("g1")
        assertEquals(1, count("\uE0EB"))
        // Twenty more readers are added to the same message.
        messages(msg("m1", "Моё", ME, read = listOf(ME) + (1..20).map { friend(it) }))
        run("move \"\uE0EB\"")
        assertEquals(2, count("\uE0EB"))
        val tip = texts().dropWhile { it != "Прочитали:" }
        // One header, 15 readers and a line for the rest make 17 texts.
        assertEquals(17, tip.size)
        // No friends were sent, so the 15th reader is shown by uuid, with the read date.
        assertEquals("${friend(15)} - 17.12.2026 г. $readAt", tip[15])
        // 20 readers minus the 15 listed leaves 5.
        assertEquals("И ещё 5 участников", tip[16])
    }

    @Test
    fun `times show as HH-mm, the full date on hover, and the read date in a personal chat`() {
        chats(chat("p1", "P2P", ALEX, listOf(ME, ALEX), title = ""))
        messages(msg("m1", "Моё", ME, "p1", read = listOf(ALEX)))
        run("screen chat")
        menu.chatSelection.openChat("p1")
        // Hovering the HH:mm time shows the full date with seconds.
        run("wait 0", "move \"$hhmm\"")
        assertTrue(hasText("17 декабря 2026 г. $hhmm:00"))
        run("move \"\uE0EB\"")
        // In a personal chat the read mark shows when the other member read it.
        assertTrue(hasText("Прочитано - 17.12.2026 г. $readAt"))
        // Moving away hides the tooltip.
        run("move 5 5")
        assertFalse(hasText("Прочитано"))
    }

    @Test
    fun `a message equal to a smile is drawn five times larger`() {
        chats(chat("g1"))
        messages(msg("m1", ":D"), msg("m2", ":DD"))
        open("g1")
        val height = host.texts().associate { it.text to it.h }
        // ":D" alone counts as a smile; ":DD" does not. The heights must differ by a factor of 5,
        // within 0.01.
        assertEquals(5.0 * height.getValue(":DD"), height.getValue(":D"), 0.01)
    }
}
