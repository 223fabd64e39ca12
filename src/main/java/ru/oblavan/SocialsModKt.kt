/*
 * Holds state shared across the mod: the mod instance and overlays, texture handles, one Gson
 * instance, a colour-code regex and lookup caches keyed by UUID or nickname. Each lateinit value
 * must be assigned before its first read, or Kotlin throws UninitializedPropertyAccessException.
 */
package ru.oblavan

import com.google.gson.Gson

import dev.xdark.clientapi.resource.ResourceLocation

import java.util.UUID

import ru.oblavan.notification.NotificationOverlay
import ru.oblavan.socials.SocialNode

lateinit var mod: SocialsMod
lateinit var chatOverlay: ChatOverlay
lateinit var notificationOverlay: NotificationOverlay

lateinit var notifyTexture: ResourceLocation
lateinit var chatTexture: ResourceLocation
lateinit var settingsTexture: ResourceLocation
lateinit var friendTexture: ResourceLocation
lateinit var giftTexture: ResourceLocation
lateinit var spinningGlowTexture: ResourceLocation

const val friendsCommand = "/friend"

val gson = Gson()

val regexColor = Regex("(?:\u00a8[0-9a-f]{0,6}|\u00a7[0-9a-flrok]?)", RegexOption.IGNORE_CASE)

val cacheNode = mutableMapOf<UUID, SocialNode>()
val cacheNicks = mutableMapOf<UUID, String>()
val cacheUuids = mutableMapOf<String, UUID>()
val cacheTextures = mutableMapOf<UUID, MutableMap<String, String>>()


var isStaff = false
var isDonate = false
var isBetaTest = false
