/*
 * Checks what loading the mod sets up and how the server channels fill the caches and the chat
 * store. Each test begins from HostTest's fresh host with no settings file, and restart() stands
 * for the next game start. Data reaches the mod through the same script lines the host turns into
 * channel messages. One test posts PluginMessage events on the event bus directly to check channel
 * matching.
 */
package ru.oblavan

import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.network.PluginMessage
import io.netty.buffer.Unpooled
import java.nio.file.Files
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.data.findChatIndividualNotify
import ru.oblavan.data.hasChatIndividualNotify
import ru.oblavan.data.hasChatNotify
import ru.oblavan.data.hasGlobalChatNotify
import ru.oblavan.data.setChatGlobalNotify
import ru.oblavan.data.setChatIndividualNotify
import ru.oblavan.data.settings
import ru.oblavan.data.settingsPath
import ru.oblavan.uiengine.UIEngine

/** The start and the server data. */
class StartTest : HostTest() {

    /**
     * A getter, so each use reaches the current overlay's store, also after a restart.
     */
    private val store get() = chatOverlay.chatSelection

    @Test
    fun `the start reads the defaults, sets the textures, shows the overlays and listens to the channels`() {
        // HostTest deletes the file before each test, so every value checked here is a default.
        assertFalse(Files.exists(settingsPath))
        assertEquals("all", settings.typeFilterNotify)
        assertTrue(settings.notifyFriendRequests && settings.notifyFriendJoin && settings.notifyStreams)
        assertTrue(settings.chatSettings.globalNotification && !settings.chatSettings.miniChatList)
        // Each texture's namespace and path must match a resource under /assets on the classpath.
        listOf(notifyTexture, chatTexture, settingsTexture, friendTexture, giftTexture, spinningGlowTexture).forEach {
            assertNotNull(javaClass.getResource("/assets/${it.namespace}/${it.path}"), it.toString())
        }
        // Both overlays are registered in this order: chat first, notifications second.
        assertEquals(listOf(chatOverlay, notificationOverlay), UIEngine.overlayContext.children)
        run("server socials:friends ${friendsJson(ALEX)}")
        assertEquals("Alex", cacheNicks[UUID.fromString(ALEX)])
        // after unload the mod hears nothing
        host.unload()
        run("server socials:friends ${friendsJson(BOB)}")
        assertNull(cacheNicks[UUID.fromString(BOB)])
        // Loads a new host so that the @AfterEach unload finds a loaded host rather than the one
        // just unloaded.
        host = examplehost.ExampleHost().also { it.load() }
    }

    @Test
    fun `a saved settings file is read back at the next start, an unreadable one gives the defaults`() {
        // The file sets only some fields. notifyFriendJoin is absent, so it must keep its default
        // of true.
        Files.write(settingsPath, """{"typeFilterNotify":"streams","notifyStreams":false,"chatSettings":{"individualNotification":{"c1":false},"globalNotification":false}}""".toByteArray())
        restart()
        assertEquals("streams", settings.typeFilterNotify)
        assertFalse(settings.notifyStreams)
        assertTrue(settings.notifyFriendJoin)
        assertFalse(hasGlobalChatNotify())
        assertFalse(hasChatIndividualNotify("c1"))
        // Unparsable JSON makes the next start fall back to every default.
        Files.write(settingsPath, "{ not json".toByteArray())
        restart()
        assertEquals("all", settings.typeFilterNotify)
        assertTrue(settings.notifyStreams)
    }

    @Test
    fun `friends replace the friend cache and fill both name caches`() {
        // cacheUuids maps a name back to its uuid.
        run("server socials:friends ${friendsJson(ALEX, BOB)}")
        assertEquals(setOf(UUID.fromString(ALEX), UUID.fromString(BOB)), cacheNode.keys)
        assertEquals(UUID.fromString(BOB), cacheUuids["Bob"])
        // A second friends list replaces the first rather than merging, so Alex is dropped.
        run("server socials:friends ${friendsJson(BOB)}")
        assertEquals(setOf(UUID.fromString(BOB)), cacheNode.keys)
    }

    @Test
    fun `chats and messages fill the store, a held message takes its new read marks`() {
        run(chatLine(), "server socials:messages [${messageJson("m1", "c1", "hi")},${messageJson("m2", "c1", "yo")}]")
        assertEquals("My chat", store.getChatData("c1")?.title)
        // Holds the first message object so the test can check that an update mutates it in place.
        val held = store.messages.getValue("c1")[0]
        // m1 is sent again with a read mark, alongside a new m3. The list keeps the order m1, m2,
        // m3, and m1 stays the same object with its read list updated.
        run("server socials:messages [${messageJson("m1", "c1", "hi", readBy = ME)},${messageJson("m3", "c1", "new")}]")
        assertEquals(listOf("m1", "m2", "m3"), store.messages.getValue("c1").map { it.id })
        assertTrue(held === store.messages.getValue("c1")[0])
        assertEquals(ME, held.read.single().memberId)
        // a chat sent again replaces the held one
        run(chatLine(title = "Renamed"))
        assertEquals(listOf("Renamed"), store.chats.values.map { it.title })
    }

    @Test
    fun `a chat without the local player among its members is dropped`() {
        run(chatLine(), chatLine("c2", "Other"), "server socials:messages [${messageJson("m1", "c1", "hi")}]")
        val revision = store.revision
        // c1 arrives again without ME among its members, so the chat and its messages are dropped
        // and the revision counter rises.
        run(chatLine(members = listOf(ALEX, BOB)))
        assertEquals(listOf("c2"), store.chats.keys.toList())
        assertNull(store.messages["c1"])
        assertTrue(store.revision > revision)
    }

    @Test
    fun `registerChannel passes only its own channel`() {
        val data = friendsJson(ALEX).toByteArray(Charsets.UTF_8)
        // Neither "socials:friends2" nor "socials:friend" equals the friends channel exactly, so
        // the cache stays empty.
        Event.bus(PluginMessage::class.java).post(PluginMessage("socials:friends2", Unpooled.wrappedBuffer(data)))
        Event.bus(PluginMessage::class.java).post(PluginMessage("socials:friend", Unpooled.wrappedBuffer(data)))
        assertTrue(cacheNode.isEmpty())
    }

    @Test
    fun `notification settings of a chat`() {
        // For a chat with no entry, hasChatIndividualNotify is true while findChatIndividualNotify
        // is false.
        assertTrue(hasChatIndividualNotify("c1"))
        assertFalse(findChatIndividualNotify("c1"))
        setChatIndividualNotify("c1", true)
        assertTrue(findChatIndividualNotify("c1"))
        setChatIndividualNotify("c1", false)
        assertFalse(hasChatNotify("c1"))
        assertTrue(hasChatNotify("c2"))
        // Turning the global switch off silences c2 too, which has no entry of its own, and the
        // change is written to the file at once.
        setChatGlobalNotify(false)
        assertFalse(hasChatNotify("c2"))
        assertTrue(String(Files.readAllBytes(settingsPath)).contains("\"globalNotification\":false"))
    }

    @Test
    fun `a nick comes from the friends, then the chat members, else it is the uuid`() {
        // Alex is a friend and Bob is only a chat member. A uuid known to neither source comes
        // back as its own string.
        run(chatLine(members = listOf(ME, ALEX, BOB)), "server socials:friends ${friendsJson(ALEX)}")
        assertEquals("Alex", store.getUserNick(UUID.fromString(ALEX)))
        assertEquals("Bob", store.getUserNick(UUID.fromString(BOB)))
        val stranger = UUID.randomUUID()
        assertEquals(stranger.toString(), store.getUserNick(stranger))
    }

    @Test
    fun `friends picked for a new chat are added in batches of 5 when the chat of ours arrives`() {
        // Seven valid uuids whose last digit runs from 1 to 7.
        val picked = (1..7).map { "00000000-0000-4000-8000-00000000000$it" }
        // The key is the title with its space written as %n%, the form the create command uses,
        // while the arriving chat's title has a plain space.
        store.addUsersOnCreateChat["New%n%chat"] = picked
        store.addUsersOnCreateChat["Their"] = picked
        // c9 has a matching title but Alex created it, so it gets no adds. c7 is ours, and its 7
        // picks go out as 5 then 2.
        run(chatLine("c9", "Their", creator = ALEX), chatLine("c7", "New chat"), "wait 0.3")
        val adds = output().filter { it.startsWith("chat> /@mss-add-group-members") }
        assertEquals(listOf(
            "chat> /@mss-add-group-members NOTIFY_ADD_GROUP c7 ${picked.take(5).joinToString(",")}",
            "chat> /@mss-add-group-members NOTIFY_ADD_GROUP c7 ${picked.drop(5).joinToString(",")}"
        ), adds)
        // The entry for c7 is used up once sent, and "Their" stays.
        assertEquals(setOf("Their"), store.addUsersOnCreateChat.keys)
        // Sending c7 again triggers no further adds, so the count stays at 2.
        run(chatLine("c7", "New chat"), "wait 0.2")
        assertEquals(2, output().count { it.startsWith("chat> /@mss-add-group-members") })
    }
}
