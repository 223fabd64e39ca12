/*
 * The gson shape of a notification; timeout is in seconds, as show passes it to UIEngine.schedule
 * and to the progress bar animation.
 */
package ru.oblavan.data

data class NotificationData(
    val type: String = "",
    val text: String? = null,
    val localDisable: Boolean = false,
    val timeout: Double = 5.0,
    val timeoutBarColor: String = "2A66BD",
    val backgroundColor: String = "363636",
    val buttons: List<NotificationButton>? = null,
    val openChatId: String? = null
)

data class NotificationButton(val text: String? = null, val color: String = "2A66BD", val command: String? = null)
