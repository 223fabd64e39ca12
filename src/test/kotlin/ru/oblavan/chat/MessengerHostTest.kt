/*
 * Gives the messenger tests their ids, nicks and JSON builders, and helpers to send server lines,
 * open the messenger from the overlay and read back the chat commands. Every chat and message
 * built here carries the fixed time NOON, so the expected times stay the same on every run.
 */
package ru.oblavan.chat

import ru.oblavan.ALEX
import ru.oblavan.BOB
import ru.oblavan.HostTest
import ru.oblavan.ME
import ru.oblavan.chatOverlay

/**
 * A fourth fixed player, alongside the ids in ServerData.
 */
const val CAROL = "44444444-4444-4444-8444-444444444444"
const val NOON = "2026-12-17T12:00:00+00:00"

/** The host with chats and messages sent by the server, and the messenger opened at a chat. */
abstract class MessengerHostTest : HostTest() {

    val menu get() = chatOverlay.chatSelection.gui

    /**
     * Pads i to 12 digits, for example friend(4) ends in 000000000004.
     */
    fun friend(i: Int) = "00000000-0000-4000-9000-%012d".format(i)

    /**
     * Other ids take "Friend" plus their last two digits as an Int, so friend(4) gives "Friend4"
     * and friend(15) gives "Friend15".
     */
    fun nick(uuid: String) = mapOf(ME to "Player", ALEX to "Alex", BOB to "Bob", CAROL to "Carol")[uuid]
        ?: "Friend" + uuid.takeLast(2).toInt()

    fun friends(vararg ids: String) =
        run("server socials:friends " + ids.joinToString(",", "[", "]") { """{"id":"$it","name":"${nick(it)}","relation":"FRIEND"}""" })

    /**
     * The chat JSON always uses icon "3:5". The members' joinToString postfix closes the object.
     */
    fun chat(id: String, type: String = "GROUP", creator: String = ME, members: List<String> = listOf(ME, ALEX, BOB),
             ops: List<String> = listOf(), title: String = "Чат $id") =
        """{"id":"$id","type":"$type","title":"$title","icon":"3:5","creatorId":"$creator","chatOperatorsList":""" +
            ops.joinToString(",", "[", "]") { "\"$it\"" } +
            members.joinToString(",", ",\"members\":[", "]}") { """{"uuid":"$it","username":"${nick(it)}"}""" }

    /**
     * Each reader's readOn is five minutes after NOON.
     */
    fun msg(id: String, text: String, sender: String = ALEX, chatId: String = "g1", read: List<String> = listOf()) =
        """{"id":"$id","chatId":"$chatId","text":"$text","senderId":"$sender","createdOn":"$NOON","read":""" +
            read.joinToString(",", "[", "]}") { """{"memberId":"$it","readOn":"2026-12-17T12:05:00+00:00"}""" }

    fun chats(vararg json: String) = run("server socials:chats " + json.joinToString(",", "[", "]"))

    fun messages(vararg json: String) = run("server socials:messages " + json.joinToString(",", "[", "]"))

    /** Opens the messenger from the chat overlay's row of the chat. */
    fun open(id: String) = run("screen chat", "click \"Чат $id\"")

    fun count(text: String) = texts().count { it == text }

    /**
     * Keeps only the "chat>" lines and strips the prefix, leaving the bare command.
     */
    fun commands() = output().filter { it.startsWith("chat>") }.map { it.removePrefix("chat> ") }
}
