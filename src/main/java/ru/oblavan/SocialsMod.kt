/*
 * Starts the mod by initializing the UI engine, loading the settings JSON and setting the shared
 * textures. It then adds the chat and notification overlays to the engine's overlay context and
 * registers four plugin-message channels. Every channel payload is UTF-8 JSON parsed with gson.
 * Friends lists fill the node, nick and uuid caches, while chats and messages go into the
 * ChatSelection store. New messages and notify payloads become toasts.
 */
package ru.oblavan

import dev.xdark.clientapi.resource.ResourceLocation
import java.nio.file.Files
import ru.oblavan.clientapi.KotlinMod
import ru.oblavan.data.ChatData
import ru.oblavan.data.MssData
import ru.oblavan.data.NotificationData
import ru.oblavan.data.Settings
import ru.oblavan.data.settings
import ru.oblavan.data.settingsPath
import ru.oblavan.notification.NotificationOverlay
import ru.oblavan.socials.SocialNode
import ru.oblavan.uiengine.UIEngine

class SocialsMod : KotlinMod() {

    override fun start() {
        mod = this
        UIEngine.initialize(clientApi)
        // An absent or unreadable file leaves the defaults.
        settings = try {
            gson.fromJson(String(Files.readAllBytes(settingsPath), Charsets.UTF_8), Settings::class.java)
        } catch (e: Exception) {
            null
        } ?: Settings()

        fun texture(name: String) = ResourceLocation("socials", "textures/$name.png")
        notifyTexture = texture("notify")
        chatTexture = texture("chat")
        settingsTexture = texture("settings")
        friendTexture = texture("friend")
        giftTexture = texture("gift")
        spinningGlowTexture = texture("spinning_glow")

        // Built only after the textures are assigned, because ChatOverlay's initializer creates
        // its tabs from them.
        chatOverlay = ChatOverlay()
        notificationOverlay = NotificationOverlay()
        UIEngine.overlayContext.addChild(chatOverlay)
        UIEngine.overlayContext.addChild(notificationOverlay)

        registerChannel("socials:friends") {
            val nodes = gson.fromJson(it.toString(Charsets.UTF_8), Array<SocialNode>::class.java)
            // Only cacheNode is cleared. Nick and uuid entries from earlier lists remain, and they
            // are overwritten only for nodes that are sent again.
            cacheNode.clear()
            nodes.forEach { node ->
                cacheNode[node.id] = node
                cacheNicks[node.id] = node.name
                cacheUuids[node.name] = node.id
            }
        }
        registerChannel("socials:chats") {
            chatOverlay.chatSelection.updateChats(gson.fromJson(it.toString(Charsets.UTF_8), Array<ChatData>::class.java).toList())
        }
        registerChannel("socials:messages") {
            // updateMessages returns only messages the store did not hold before, so a resent
            // message does not raise a second toast.
            val added = chatOverlay.chatSelection.updateMessages(gson.fromJson(it.toString(Charsets.UTF_8), Array<MssData>::class.java).toList())
            notificationOverlay.notifyMessages(added)
        }
        registerChannel("socials:notify") {
            notificationOverlay.show(gson.fromJson(it.toString(Charsets.UTF_8), NotificationData::class.java))
        }
    }
}
