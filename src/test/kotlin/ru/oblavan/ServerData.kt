/*
 * Builds the JSON that the tests feed to the host's server script lines, from a fixed set of
 * player ids. Each builder gives the server's field names and fills in defaults, so a test states
 * only what it varies.
 */
package ru.oblavan

/** The local player of the example host, a friend, and JSON the game server would send. */
const val ME = "11111111-1111-4111-8111-111111111111"
const val ALEX = "22222222-2222-4222-8222-222222222222"
const val BOB = "33333333-3333-4333-8333-333333333333"

/**
 * An unknown uuid gets "U" plus its first four characters, for example "U0000" for an id starting
 * "0000".
 */
private fun nick(uuid: String) = mapOf(ME to "Player", ALEX to "Alex", BOB to "Bob")[uuid] ?: "U" + uuid.take(4)

fun friendsJson(vararg uuids: String) =
    uuids.joinToString(",", "[", "]") { """{"id":"$it","name":"${nick(it)}","relation":"FRIEND"}""" }

/**
 * The joinToString postfix "]}" closes both the members array and the chat object.
 */
fun chatJson(id: String, title: String, creator: String = ME, icon: String = "2:3", members: List<String> = listOf(ME, ALEX)) =
    """{"id":"$id","type":"GROUP","title":"$title","icon":"$icon","creatorId":"$creator","chatOperatorsList":[],""" +
        members.joinToString(",", "\"members\":[", "]}") { """{"uuid":"$it","username":"${nick(it)}"}""" }

/**
 * The read array holds one mark for readBy, or stays empty when readBy is null.
 */
fun messageJson(id: String, chatId: String, text: String, sender: String = ALEX, readBy: String? = null) =
    """{"id":"$id","chatId":"$chatId","text":"$text","senderId":"$sender","createdOn":"2026-12-17T10:00:00+03:00","read":[""" +
        (readBy?.let { """{"memberId":"$it","readOn":"2026-12-17T10:01:00+03:00"}""" } ?: "") + "]}"

/**
 * Newlines become the two-character escape so the JSON string stays on one line. The buttons'
 * postfix "]}" closes the object.
 */
fun notifyJson(type: String, text: String, timeout: Double = 5.0, buttons: List<Pair<String, String>> = emptyList()) =
    """{"type":"$type","text":"${text.replace("\n", "\\n")}","timeout":$timeout,"timeoutBarColor":"#FFAA00",""" +
        """"backgroundColor":"#363636","buttons":""" +
        buttons.joinToString(",", "[", "]}") { """{"text":"${it.first}","color":"#2A66BD","command":"${it.second}"}""" }

/** Script lines: one chat of the local player with Alex, and a message in it. */
fun chatLine(id: String = "c1", title: String = "My chat", creator: String = ME, members: List<String> = listOf(ME, ALEX)) =
    "server socials:chats [${chatJson(id, title, creator, members = members)}]"
