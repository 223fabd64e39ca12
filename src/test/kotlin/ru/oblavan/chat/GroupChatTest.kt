/*
 * Walks the messenger's group-chat menus by clicking visible texts and checks the chat commands
 * they send, captured by commands(). Each test loads friends and chats through server lines and
 * then opens the messenger at a chat. Rights depend on the chat's creator and operators, so the
 * tests vary those and count the kick glyphs offered.
 */
package ru.oblavan.chat

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.ALEX
import ru.oblavan.BOB
import ru.oblavan.ME

/** Creating a group chat and its settings, from the messenger to the commands. */
class GroupChatTest : MessengerHostTest() {

    /**
     * The captcha is taken to be the only text of exactly five letters or digits on screen.
     */
    private fun captchaCode() = texts().single { it.matches(Regex("[A-Za-z0-9]{5}")) }

    @Test
    fun `a chat is created with a name, icon, colour and friends found by search, who are added on its arrival`() {
        friends(ALEX, BOB, CAROL)
        chats(chat("g1"))
        open("g1")
        run("click \"Создать беседу\"", "click \"Далее\"")
        assertTrue(hasText("Иконка беседы") && !hasText("Поиск по друзьям"))
        // Picks the icon with index 7, which appears as the first half of "7:5" in the command.
        run("click \"Название беседы\"", "type Our chat", "click \"${menu.chatSelection.getIconsIcon(7)}\"")
        // The colour swatches stand two a row at the panel's right: the sixth is the third row's right one
        run("click 381 146", "click \"Далее\"", "click \"Поиск по друзьям\"", "type o", "wait 0")
        assertTrue(hasText("Bob") && hasText("Carol") && !hasText("Alex"))
        run("click \"Bob\"", "click \"Carol\"", "click \"Создать \uE0EB\"")
        // The space in the title goes out as %n%, and icon and colour as "7:5".
        assertEquals(listOf("/@mss-chat-create-group NOTIFY_CREATE $ME Our%n%chat 7:5 $ME"), commands())
        assertFalse(menu.hasOpenUnderMenu())
        // The created chat arrives with only ME as member, and after the wait the two picked
        // friends are added to it.
        chats(chat("g2", title = "Our chat", members = listOf(ME)))
        run("wait 0.2")
        assertEquals("/@mss-add-group-members NOTIFY_ADD_GROUP g2 $BOB,$CAROL", commands().last())
    }

    @Test
    fun `the creator renames, changes the icon, kicks, adds friends and deletes through the captcha`() {
        friends(ALEX, BOB, CAROL, friend(4))
        chats(chat("g1"))
        open("g1")
        // Clicking "Чат g1" here selects the name field, and the two BACK keys below delete "g1",
        // so typing "new" gives "Чат new", sent as "Чат%n%new".
        run("click \"Настройки\"", "wait 0", "click \"\uE0CB\"", "wait 0", "click \"Чат g1\"")
        run("key BACK", "key BACK", "type new", "click \"${menu.chatSelection.getIconsIcon(7)}\"", "click \"Сохранить \uE0EB\"")
        // The members: the creator may kick anyone but himself
        run("click \"\uE3EB\"", "wait 0")
        // Members are ME, Alex and Bob. The creator cannot kick himself, so 2 kick glyphs show.
        assertEquals(2, count("\uE415"))
        // Per the commands, the first kick glyph is Bob's.
        run("click \"\uE415\"", "click \"Да, хочу кикнуть\"")
        run("click \"\uE3EB\"", "wait 0", "click \"Добавить \uE3FA\"", "wait 0")
        // The add list shows only friends who are not members. Bob still counts as a member
        // because no updated chat has arrived.
        assertTrue(hasText("Carol") && hasText("Friend4") && !hasText("Bob"))
        run("click \"Carol\"", "click \"Friend4\"", "click \"Добавить \uE416\"", "wait 0.1")
        run("click \"Удалить \uE3F8\"", "click \"Да, хочу удалить\"", "wait 0")
        val code = captchaCode()
        // A wrong code keeps the dialog open and draws a new code.
        run("type wrong", "key RETURN")
        assertNotEquals(code, captchaCode())
        // The wait comes before the delete command is checked, which is the last one sent.
        run("type ${captchaCode()}", "key RETURN", "wait 1.1")
        assertEquals(listOf(
            "/!mss-rename-group NOTIFY_RENAME g1 Чат%n%new",
            "/!mss-change-group-icon NOTIFY_CHANGE_ICON g1 7:5",
            "/@mss-kick-group-member NOTIFY_KICK g1 $BOB",
            "/@mss-add-group-members NOTIFY_ADD_GROUP g1 $CAROL,${friend(4)}",
            "/!mss-delete-group NOTIFY_DELETE g1 $ME"), commands())
    }

    @Test
    fun `a member of another's chat can not edit or delete it, and leaving sends the notice then the kick`() {
        chats(chat("g1"), chat("g3", creator = ALEX))
        open("g3")
        run("click \"Настройки\"", "wait 0")
        // ME is not the creator of g3, so the edit glyph and the delete button are absent.
        assertFalse(hasText("\uE0CB") || hasText("Удалить"))
        // The side bar ignores clicks while a menu covers it
        run("click \"Чат g1\"")
        assertEquals("g3", menu.selectChatId)
        // Leaving sends a system line naming the player first, then the kick of ME, after the
        // wait.
        run("click \"Покинуть \uE415\"", "click \"Да, хочу покинуть\"", "wait 0.3")
        assertEquals(listOf("/!mss-send NOTIFY_SEND;g3 %g3%TEXT:Player покинул(а) беседу",
            "/@mss-kick-group-member NOTIFY_KICK g3 $ME"), commands())
        // The updated g3 no longer lists ME, so the messenger drops it and asks to pick a chat.
        chats(chat("g3", creator = ALEX, members = listOf(ALEX, BOB)))
        assertTrue(hasText("Выберите беседу") && !hasText("Чат g3"))
    }

    @Test
    fun `an operator kicks only plain members and a plain member nobody`() {
        // ME is an operator and Alex the creator. Only Carol is a plain member, so one kick glyph
        // shows.
        chats(chat("g4", creator = ALEX, members = listOf(ME, ALEX, BOB, CAROL), ops = listOf(ME, BOB)))
        open("g4")
        run("click \"Настройки\"", "wait 0", "click \"\uE404\"", "wait 0")
        assertEquals(1, count("\uE415"))
        // ME loses operator rights, and after reopening the members no kick glyph remains.
        chats(chat("g4", creator = ALEX, members = listOf(ME, ALEX, BOB, CAROL), ops = listOf(BOB)))
        run("wait 0", "click \"\uE418\"", "wait 0")
        assertTrue(hasText("Carol"))
        assertEquals(0, count("\uE415"))
    }

    @Test
    fun `picked friends are added in batches of five`() {
        // friend(1) to friend(7), shown by nick as Friend1 to Friend7.
        val picked = (1..7).map { friend(it) }
        friends(*picked.toTypedArray())
        chats(chat("g1"))
        open("g1")
        run("click \"Настройки\"", "wait 0", "click \"\uE3EB\"", "wait 0", "click \"Добавить \uE3FA\"", "wait 0")
        picked.forEach { run("click \"${nick(it)}\"") }
        run("click \"Добавить \uE416\"", "wait 0.2")
        // Seven picks are split into a batch of 5 and a batch of 2.
        assertEquals(listOf("/@mss-add-group-members NOTIFY_ADD_GROUP g1 ${picked.take(5).joinToString(",")}",
            "/@mss-add-group-members NOTIFY_ADD_GROUP g1 ${picked.drop(5).joinToString(",")}"), commands())
    }
}
