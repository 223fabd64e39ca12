/*
 * Draws a player's head, 8×8 by default, and shows a gray placeholder with a sliding bar while no
 * skin profile is set. Construction calls reload, which builds a GameProfile from the shared
 * cacheTextures entry for the uuid. If that entry or either key is missing, it first writes a
 * generated entry. Both paths disable the placeholder, and afterRender draws the head only while
 * it is disabled.
 */
package ru.oblavan.util

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import java.util.UUID
import ru.oblavan.cacheTextures
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.GRAY_28
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3

class RenderHead(
    var uuid: UUID,
    var nickname: String
) : RectangleElement() {
    /**
     * The enabled flag of this placeholder serves as the loading state that the head's afterRender
     * checks.
     */
    private val emptyLoad = +CarvedRectangle().apply {
        enabled = false
        carveSize = 1.0
        align = CENTER
        origin = CENTER
        color = GRAY_28

        val lineLoad = +RectangleElement().apply {
            align = LEFT
            origin = LEFT
            color = GRAY_28
        }


        afterRender {
            // Keeps the bar as tall as the placeholder, whose size is copied from the head every
            // frame.
            if (lineLoad.size.y != size.y) {
                lineLoad.size.y = size.y
            }
            // Restart the loading bar animation at the start of every 1.5 s cycle
            val time = (System.currentTimeMillis() % 1500).toInt()
            // Only a frame that lands in the first 16 ms of a cycle starts the animations.
            if (time <= 15) {
                // Width grows to 3 and back to 0 over 0.48 s. The anchor swap below moves the bar
                // from the left edge to the right over the same 0.48 s, then back in 0.1 s.
                lineLoad.animate(0.24, Easings.NONE) { size.x = 3.0 }
                    .thenAnimate(0.24, Easings.NONE) { size.x = 0.0 }

                lineLoad.animate(0.48, Easings.NONE) {
                    align = RIGHT
                    origin = RIGHT
                }.thenAnimate(0.1, Easings.NONE) {
                    align = LEFT
                    origin = LEFT
                }
            }
        }
    }
    private var gameProfile: GameProfile? = null

    init {
        size = V3(8.0, 8.0)
        reload()

        afterRender {
            if (emptyLoad.size != size) {
                emptyLoad.size = size
            }
            if (!emptyLoad.enabled) {
                UIEngine.clientApi.overlayRenderer().drawPlayerHead(
                    0,
                    0,
                    size.x.toInt(),
                    size.y.toInt(),
                    this@RenderHead.gameProfile
                )
            }
        }
    }

    fun reload() {
        emptyLoad.enabled = true
        // Returning urlCache's Unit ends reload once the cache is filled.
        if (!cacheTextures.containsKey(uuid)) return urlCache()
        (cacheTextures[uuid])?.let { map ->
            if (!map.containsKey("skinURL") || !map.containsKey("skinDigest")) return urlCache()
            val skinURL = map["skinURL"]
            val skinDigest = map["skinDigest"]
            gameProfile = GameProfile(uuid, nickname).apply {
                properties.put("skinURL", Property("skinURL", skinURL))
                properties.put("skinDigest", Property("skinDigest", skinDigest))
            }
            if (emptyLoad.enabled) emptyLoad.enabled = false
        }
    }

    private fun urlCache() {
        val skinURL = "https://webdata.example/textures/skin/$uuid"
        // The digest is the uuid's text, so the whole entry depends only on the uuid.
        val skinDigest = uuid.toString()
        cacheTextures[uuid] = mutableMapOf(
            "skinURL" to skinURL,
            "skinDigest" to skinDigest
        )
        gameProfile = GameProfile(uuid, nickname).apply {
            properties.put("skinURL", Property("skinURL", skinURL))
            properties.put("skinDigest", Property("skinDigest", skinDigest))
        }
        if (emptyLoad.enabled) emptyLoad.enabled = false
    }
}

/**
 * The builder runs after init, so the first reload has already used the constructor's uuid and
 * nickname, and changing them later needs another reload.
 */
fun renderHead(
    uuid: UUID,
    nickname: String,
    builder: RenderHead.() -> Unit
) = RenderHead(uuid, nickname).apply(builder)
