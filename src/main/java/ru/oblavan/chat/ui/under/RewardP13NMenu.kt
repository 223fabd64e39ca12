/*
 * Shows a panel, hidden until opened, with a preview of the local player wearing a chosen
 * personalisation item, its wrapped title, and buttons to open the personalisation screen or close
 * the panel. open() stores the item's UUID and title and then enables the panel. While the main
 * menu is open, the preview's beforeRender hook asks the p13n provider to draw a player entity
 * with that item. The entity is built on the first render from the local player's name and skin
 * and cloak properties. The title's afterRender hook rewraps the text and resizes the inner
 * container to fit it.
 */
package ru.oblavan.chat.ui.under

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property

import dev.xdark.clientapi.entity.AbstractClientPlayer
import dev.xdark.clientapi.entity.Entity
import dev.xdark.clientapi.entity.PlayerModelPart
import dev.xdark.clientapi.opengl.RenderHelper

import java.util.UUID

import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.BLACK_62
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.GRAY_DARK
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ORANGE_28
import ru.oblavan.uiengine.utility.ORANGE_DARK_62
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3

class RewardP13NMenu(val gui: MainMenu): CarvedRectangle() {

    /**
     * Built by loadPlayer on the first preview render and reused after that; it is null until
     * then.
     */
    private var playerRender: AbstractClientPlayer? = null
    /**
     * Set in loadPlayer to the same profile that the preview entity and its player info receive.
     */
    private var fakeGameProfile: GameProfile? = null
    /**
     * Model layers that loadPlayer switches on for the preview entity: the cape and the six outer
     * skin layers listed here.
     */
    private val wearing: Array<PlayerModelPart> = arrayOf(
        PlayerModelPart.CAPE,
        PlayerModelPart.HAT,
        PlayerModelPart.JACKET,
        PlayerModelPart.LEFT_PANTS_LEG,
        PlayerModelPart.LEFT_SLEEVE,
        PlayerModelPart.RIGHT_PANTS_LEG,
        PlayerModelPart.RIGHT_SLEEVE
    )

    /**
     * The item drawn in the preview; open() replaces it, so the random starting UUID is only used
     * if the preview draws before any open call.
     */
    private var p13nUuid = UUID.randomUUID()
    /**
     * open() falls back to this same value when the title is null or empty.
     */
    private var p13nName = "\uF03A"

    init {
        // Starts hidden; open() shows it and close() hides it again.
        enabled = false

        carveSize = 3.0
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(0.0, 0.0, 75.0)
        color = BLACK_62

        +CarvedRectangle().apply container@{
            carveSize = 2.0
            outLineSize = 1.0

            // This is only the starting size; the title's afterRender hook sets the height again
            // once the wrapped title is known.
            size = V3(154.0, 130.0)
            align = CENTER
            origin = CENTER
            color = GRAY_DARK
            outLineColor = GRAY_MIDDLE

            +TextElement().apply {
                content = "Персонализация \uE1FF"
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 7.0)
            }

            +CarvedRectangle().apply {
                carveSize = 3.0

                size = V3(70.0, 70.0)
                align = TOP
                origin = TOP
                offset = V3(0.0, 23.0)

                // Scissoring clips the children to this 70x70 square, so the player model is cut
                // off at its edges.
                mainGui = gui
                scissor = true
                color = ORANGE_DARK_62

                +RectangleElement().apply {
                    align = BOTTOM
                    origin = BOTTOM
                    // Sits 7 units above the bottom; the frame pieces below use a depth of 100,
                    // above this element's 50.
                    offset = V3(0.0, -7.0, 50.0)

                    beforeRender {
                        // Nothing is created or drawn unless the main menu is open.
                        if(gui.opened) {
                            try {
                                // The first call to getPlayerRender builds the entity; any
                                // exception from the provider is discarded, so one failed frame
                                // does not break the rest of the UI render.
                                UIEngine.clientApi.p13nProvider().renderPlayerWithModel(getPlayerRender(), p13nUuid)
                            } catch (ignored: Exception) {}
                            // Runs after every draw attempt, including failed ones, so the item
                            // lighting is not left on for later UI drawing.
                            RenderHelper.disableStandardItemLighting()
                        }
                    }
                }

                +CarvedRectangle().apply {
                    carveSize = 3.0
                    outLineSize = 1.0

                    size = V3(70.0, 70.0)
                    align = CENTER
                    origin = CENTER
                    offset = V3(0.0, 0.0, 100.0)

                    // No fill colour is set, so only the outline is drawn over the model, on the
                    // carved edge of the square.
                    outLineColor = ORANGE_28
                }

                +RectangleElement().apply {
                    // Four 3x3 squares in GRAY_DARK, the container's colour, one at each corner of
                    // the preview square.
                    size = V3(3.0, 3.0)
                    align = TOP_LEFT
                    origin = TOP_LEFT
                    offset = V3(0.0, 0.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    size = V3(3.0, 3.0)
                    align = TOP_RIGHT
                    origin = TOP_RIGHT
                    offset = V3(0.0, 0.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    size = V3(3.0, 3.0)
                    align = BOTTOM_LEFT
                    origin = BOTTOM_LEFT
                    offset = V3(0.0, 0.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    size = V3(3.0, 3.0)
                    align = BOTTOM_RIGHT
                    origin = BOTTOM_RIGHT
                    offset = V3(0.0, 0.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    // Four GRAY_DARK strips, one along each side, each shifted 3 units across its
                    // side by its offset.
                    size = V3(70.0, 3.0)
                    align = BOTTOM
                    origin = BOTTOM
                    offset = V3(0.0, 3.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    size = V3(70.0, 3.0)
                    align = TOP
                    origin = TOP
                    offset = V3(0.0, -3.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    size = V3(3.0, 70.0)
                    align = LEFT
                    origin = LEFT
                    offset = V3(-3.0, 0.0, 100.0)
                    color = GRAY_DARK
                }

                +RectangleElement().apply {
                    size = V3(3.0, 70.0)
                    align = RIGHT
                    origin = RIGHT
                    offset = V3(3.0, 0.0, 100.0)
                    color = GRAY_DARK
                }
            }

            +TextElement().apply {
                align = BOTTOM
                origin = BOTTOM
                // Placed 37 units above the bottom, above the row of buttons.
                offset = V3(0.0, -37.0)

                afterRender {
                    if(gui.opened) {
                        // Wraps the title to a width of 140 and joins the lines with newlines; a
                        // title that fits on one line contains no newline.
                        val content = UIEngine.clientApi.fontRenderer().listFormattedStringToWidth(p13nName, 140).joinToString(separator = "\n")
                        // Layout changes only when the wrapped text changes, so the resize happens
                        // once for each new title rather than every frame.
                        if(this.content != content) {
                            if(content.contains("\n")) {
                                this.lineHeight = 12.0
                                this.emptyLineHeight = 12.0
                            } else {
                                this.lineHeight = 9.0
                                this.emptyLineHeight = 9.0
                            }
                            this.content = content
                            // The height is 130 plus the text's current height plus 11; for
                            // example, a height of 9 gives 154x150.
                            this@container.size = V3(154.0, 130.0 + this.size.y + 11.0)
                        }
                    }
                }
            }

            +DynamicButton("Открыть \uE3EB", ColorButton.BLUE).apply {
                dynamicSizeX = 83.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(7.0, -7.0)

                onLeftClick {
                    // The main menu is closed first, and then the provider's own screen is opened.
                    gui.closeMenu()
                    UIEngine.clientApi.p13nProvider().openGui()
                }
            }
            +DynamicButton("Закрыть", ColorButton.RED).apply {
                dynamicSizeX = 52.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                onLeftClick {
                    // Hides only this panel and leaves the main menu open.
                    close()
                }
            }
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException if p13nId is malformed, before enabled is
     * set, so the panel then stays hidden.
     */
    fun open(p13nId: String, p13nTitle: String?) {
        gui.sendToolTip()
        // The overlay takes the size of the main menu's root element, or zero size when there is
        // none.
        size = gui.rootElement?.size ?: V3(0.0, 0.0)

        p13nUuid = UUID.fromString(p13nId)
        p13nName = if(p13nTitle.isNullOrEmpty()) "\uF03A" else p13nTitle
        enabled = true
    }

    fun close() {
        enabled = false
    }

    /**
     * If loadPlayer throws before the entity is stored, the field stays null and the next frame
     * tries again.
     */
    private fun getPlayerRender(): AbstractClientPlayer? {
        if(playerRender == null) {
            loadPlayer()
        }
        return playerRender
    }

    private fun loadPlayer() {
        val player = UIEngine.clientApi.minecraft().player
        val name = player.name
        val playerProperties = player.playerInfo.gameProfile.properties

        // Takes the first value stored under each key, or an empty string when the key is missing;
        // an empty URL leaves that pair out of the new profile.
        val skinURL: String = if (playerProperties.containsKey("skinURL")) playerProperties["skinURL"].stream().findFirst().get().value else ""
        val skinDigest: String = if (playerProperties.containsKey("skinDigest")) playerProperties["skinDigest"].stream().findFirst().get().value else ""
        val cloakURL: String = if (playerProperties.containsKey("cloakURL")) playerProperties["cloakURL"].stream().findFirst().get().value else ""
        val cloakDigest: String = if (playerProperties.containsKey("cloakDigest")) playerProperties["cloakDigest"].stream().findFirst().get().value else ""

        val entity: Entity = UIEngine.clientApi.entityProvider().newEntity(1000, UIEngine.clientApi.minecraft().world)
        // Gives the entity a random id from 0 up to, but not including, Int.MAX_VALUE.
        entity.entityId = (Math.random() * Int.MAX_VALUE).toInt()

        // The preview profile gets a fresh UUID instead of the player's own UUID, but keeps the
        // player's name.
        val uuidEntity = UUID.randomUUID()
        playerRender = entity as AbstractClientPlayer

        playerRender?.let { pr ->
            val connection = UIEngine.clientApi.clientConnection()
            val profile = GameProfile(uuidEntity, name).also { profile ->
                if (skinURL.isNotEmpty()) {
                    profile.properties.put("skinURL", Property("skinURL", skinURL))
                    profile.properties.put("skinDigest",
                        Property("skinDigest", skinDigest))
                }

                if (cloakURL.isNotEmpty()) {
                    profile.properties.put("cloakURL", Property("cloakURL", cloakURL))
                    profile.properties.put("cloakDigest",
                        Property("cloakDigest", cloakDigest))
                }
            }
            fakeGameProfile = profile
            pr.gameProfile = profile

            // A player info entry is built from the new profile.
            val info = connection.newPlayerInfo(profile)
            info.responseTime = -2
            // The entity's unique id is taken from the info's profile, so the entity and the
            // registered entry carry the same UUID.
            pr.uniqueId = info.gameProfile.id
            for (part in wearing) {
                pr.setWearing(part)
            }

            // Adds the entry, which holds the same profile, skin and cloak properties as the
            // entity, to the client connection.
            UIEngine.clientApi.clientConnection().addPlayerInfo(info)
        }
    }
}
