/*
 * Keeps the user's chat settings in memory and writes them as UTF-8 JSON to social-settings.json,
 * relative to the working directory, after every setter.
 */
package ru.oblavan.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.text.Charsets

import ru.oblavan.gson

/**
 * This is lateinit, so it must be assigned before any function here is called.
 */
lateinit var settings: Settings
val settingsPath: Path = Paths.get("social-settings.json")

fun saveSettings() {
    try {
        val json = gson.toJson(settings)
        val byteArray = json.toByteArray(Charsets.UTF_8)
        // With the default options, the file is created if missing or else truncated and fully
        // replaced.
        Files.write(settingsPath, byteArray)
    } catch (e: Exception) {
        println("Unable to save settings:")
        e.printStackTrace()
    }
}

fun setChatIndividualNotify(chatId: String, notify: Boolean) {
    settings.chatSettings.individualNotification[chatId] = notify
    saveSettings()
}

fun setChatGlobalNotify(notify: Boolean) {
    settings.chatSettings.globalNotification = notify
    saveSettings()
}

/**
 * Checks for an explicit entry, while hasChatIndividualNotify treats a missing chat as true.
 */
fun findChatIndividualNotify(chatId: String) = settings.chatSettings.individualNotification.containsKey(chatId)

fun hasChatIndividualNotify(chatId: String) = settings.chatSettings.individualNotification[chatId] ?: true

fun hasGlobalChatNotify() = settings.chatSettings.globalNotification

/**
 * For example, global false silences a chat stored as true.
 */
fun hasChatNotify(chatId: String) = hasChatIndividualNotify(chatId) && hasGlobalChatNotify()

fun isMiniChat() = settings.chatSettings.miniChatList

fun setMiniChat(miniChat: Boolean) {
    settings.chatSettings.miniChatList = miniChat
    saveSettings()
}
