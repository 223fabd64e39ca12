/*
 * Checks whether a member list holds an entry with the given uuid.
 */
package ru.oblavan.chat

import ru.oblavan.data.MembersMetadata

fun List<MembersMetadata>.isMetaDataMember(memberId: String): Boolean {
    var isThisChat = false
    this.forEach {
        if (it.uuid == memberId) {
            isThisChat = true
            // Only ends this lambda call; iteration still runs over the rest of the list.
            return@forEach
        }
    }
    return isThisChat
}
