/*
 * User settings, read as JSON at start; NotificationOverlay.show consults the three notify flags
 * to drop friend-request, friend-join and stream notifications.
 */
package ru.oblavan.data

class Settings(
    val chatSettings: ChatSettings = ChatSettings(),
    var typeFilterNotify: String = "all",
    var notifyFriendRequests: Boolean = true,
    var notifyFriendJoin: Boolean = true,
    var notifyStreams: Boolean = true
)

class ChatSettings(
    val individualNotification: MutableMap<String, Boolean> = mutableMapOf(),
    var globalNotification: Boolean = true,
    var miniChatList: Boolean = false
)
