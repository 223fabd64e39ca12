/*
 * The gson shapes of the messenger payloads: chats with their members, and messages with their
 * read marks. Every field has a default, so a key missing from the JSON keeps that default. read
 * is a var because updateMessages overwrites it on held messages.
 */
package ru.oblavan.data

data class ChatData(
    val id: String = "",
    val type: String = "GROUP",
    val title: String = "",
    val icon: String = "0:0",
    val creatorId: String = "",
    val chatOperatorsList: List<String> = emptyList(),
    val members: List<MembersMetadata> = emptyList()
)

data class MembersMetadata(val uuid: String = "", val username: String = "")

data class MssData(
    val id: String = "",
    val chatId: String = "",
    val text: String = "",
    val senderId: String = "",
    val createdOn: String = "",
    var read: List<MssReadData> = emptyList()
)

data class MssReadData(val memberId: String = "", val readOn: String = "")
