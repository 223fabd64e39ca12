/*
 * Builds the UI element tree for one chat message row, choosing its look from the message text.
 * build reads the MssData, strips formatting codes and checks for a typed prefix. It then lays out
 * one of four forms: a normal bubble with a header and read marks, an icon tile, a gift card, or a
 * centred notice. Several children register afterRender callbacks that re-check MainMenu state on
 * each frame. They refresh nicknames, read marks and bubble size only while the menu is open.
 * Bubbles of listed senders also get a falling-line animation, and rain reschedules that animation
 * on itself every two seconds.
 */
package ru.oblavan.chat.element

import dev.xdark.clientapi.entity.EntityPlayerSP
import dev.xdark.clientapi.render.FontRenderer
import implario.humanize.Humanize
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.data.MssData
import ru.oblavan.data.MssReadData
import ru.oblavan.giftTexture
import ru.oblavan.spinningGlowTexture
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.UIEngine.clientApi
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.BLACK_0
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.GRAY_0
import ru.oblavan.uiengine.utility.GRAY_28
import ru.oblavan.uiengine.utility.GRAY_62
import ru.oblavan.uiengine.utility.GRAY_DARK
import ru.oblavan.uiengine.utility.GRAY_DARK_62
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ORANGE_0
import ru.oblavan.uiengine.utility.ORANGE_28
import ru.oblavan.uiengine.utility.ORANGE_62
import ru.oblavan.uiengine.utility.ORANGE_DARK_62
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.PINK_0
import ru.oblavan.uiengine.utility.PINK_28
import ru.oblavan.uiengine.utility.PINK_62
import ru.oblavan.uiengine.utility.PINK_DARK_62
import ru.oblavan.uiengine.utility.RED_0
import ru.oblavan.uiengine.utility.RED_28
import ru.oblavan.uiengine.utility.RED_62
import ru.oblavan.uiengine.utility.RED_DARK_62
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.RenderHead

/**
 * One message row. Its width is always 281, and its height is set by whichever branch of build
 * runs. messageData is read again later by updateRead, so replacing it changes the read marks
 * shown on the next frame.
 */
class MessageChat(mainMenu: MainMenu, chatSelection: ChatSelection, var messageData: MssData): RectangleElement() {

    init {
        // The row starts disabled. Glow rotation and rain spawning both check enabled, so they
        // stay idle until the row is enabled.
        this.enabled = false
        build(mainMenu, chatSelection)
    }

    private fun build(mainMenu: MainMenu, chatSelection: ChatSelection) {

        val font: FontRenderer = clientApi.fontRenderer()
        val player: EntityPlayerSP = clientApi.minecraft().player
        val playerUUID: UUID = player.uniqueID

        val chatId = messageData.chatId
        val sendMessage = messageData.text
        val sendId: String = messageData.senderId
        val senderUUID: UUID = UUID.fromString(sendId)
        val sendTime: String = messageData.createdOn
        // Readers other than the sender. The read-mark hover tooltip captures this var, and
        // updateRead reassigns it on each frame while the chat is selected.
        var read: List<MssReadData> = messageData.read.filter { it.memberId != sendId }

        val youMessage = senderUUID == playerUUID

        // The short form "HH:mm" goes in the header. The long form with seconds is kept for the
        // hover tooltip.
        val messageTime = getFullTime(sendTime, false, true)
        val messageTimeHover = getFullTime(sendTime, false, false)

        // The first regex removes each "§" plus the following character. The second removes each
        // "¨" plus the six characters after it, then line breaks are dropped, so wrapping is
        // decided only by font width.
        var message = sendMessage.replace(("§.").toRegex(), "")
        message = message.replace(("¨......").toRegex(), "").replace("\n", "")

        var lines: List<String> = listOf()
        var typeMessage = "MSG" // MSG, ICON, P13N, TEXT

        // A typed message starts with "%<chatId>%" or "%REWARD%". Every occurrence of both tags is
        // removed, then the rest is split on ":". For example, "%REWARD%P13N:id;Title" gives type
        // "P13N" and message "id;Title". Only the segment between the first and second colon
        // becomes the message. With no colon the type stays "MSG", but the tags are still gone.
        if (message.startsWith("%$chatId%") || message.startsWith("%REWARD%")) {
            message = message.replace("%$chatId%", "").replace("%REWARD%", "")
            val parts = message.split(":")
            if (parts.size >= 2) {
                lines = parts
                typeMessage = parts[0]
                message = parts[1]
            }
        }

        // Wraps the text into lines at most 200 font units wide and rejoins them with "\n". All
        // later sizing and the copy action use this wrapped text.
        val messageSplit: List<String> = font.listFormattedStringToWidth(message, 200)
        val messageText: String = messageSplit.joinToString("\n")

        when (typeMessage) {
            "MSG" -> {
                // Own messages get a blue-toned bubble and others a grey one. align, origin and
                // the disabled bottom corner mirror the bubble to the right or left side.
                val txtColor: Color = when (youMessage) {
                    true -> Color(21, 53, 98)
                    false -> Color(56, 56, 56)
                }

                val textBlock = CarvedRectangle().apply {
                    carveSize = 2.0
                    align = if (youMessage) RIGHT else LEFT
                    origin = if (youMessage) RIGHT else LEFT
                    color = txtColor
                    disableBottomLeftCarved = !youMessage
                    disableBottomRightCarved = youMessage
                }

                val counSymMsg = messageText.length
                // A message counts as a smile only when the whole wrapped text is an entry of
                // mainMenu.smiles. sizeMsg is 5 up to 5 characters, then drops by 1 per extra
                // character, never below 1. For example, 3 characters give 5, 7 give 3, and 10
                // give 1.
                val isSmile = mainMenu.smiles.contains(messageText)
                val sizeMsg = when(isSmile) {
                    true -> max(5 - max(0, counSymMsg - 5), 1).toDouble()
                    false -> 1.0
                }
                // Width reserved for an enlarged smile. It is 8 units per character times the
                // scale, so 3 characters at scale 5 give 120.
                val sizeXSmile = if(isSmile) counSymMsg * (8.0 * sizeMsg) else 0.0

                val flex = Flex().apply {
                    flexDirection = FlexDirection.DOWN
                    flexSpacing = 6.0
                    align = TOP_LEFT
                    origin = TOP_LEFT
                    offset.set(5.0, 5.0)
                    // Header row: head, nickname, time and read marks
                    val flex = Flex()
                    flex.flexDirection = FlexDirection.RIGHT
                    flex.flexSpacing = 4.0
                    flex.apply {
                        // The head reference is kept so the nickname refresh below can update it
                        // and reload it.
                        val head = +RenderHead(senderUUID, sendId).apply { size.set(8.0, 8.0) }
                        +TextElement().apply {
                            val nickName = chatSelection.getUserNick(senderUUID)
                            // The nick "ExampleUser" gets the "§c" formatting prefix. The same
                            // rule is repeated in the refresh below, so the comparison there
                            // matches.
                            content = when(nickName) {
                                "ExampleUser" -> "§c$nickName"
                                else -> nickName
                            }
                            // While the menu is open, the nick is looked up again on each frame.
                            // Content and the head are changed only when the result differs, so
                            // the head reloads only on a real nick change.
                            afterRender {
                                if (mainMenu.opened) {
                                    val newNickname = chatSelection.getUserNick(senderUUID).let {
                                        return@let when(it) {
                                            "ExampleUser" -> "§c$it"
                                            else -> it
                                        }
                                    }
                                    if (content != newNickname) {
                                        content = newNickname
                                        head.nickname = newNickname
                                        head.reload()
                                    }
                                }

                            }
                        }
                        +TextElement().apply {
                            content = messageTime
                            color = Color(255, 255, 255, 0.28)
                            // The full timestamp tooltip appears only when message hovering is
                            // allowed and no under-menu is open. Leaving the element clears the
                            // tooltip.
                            onHover {
                                if (!mainMenu.hoverListMessages) return@onHover
                                if(mainMenu.hasOpenUnderMenu()) return@onHover
                                if (hovered) mainMenu.sendToolTip(messageTimeHover)
                                else mainMenu.sendToolTip()
                            }
                        }
                        val chat = chatSelection.getChatData(chatId)
                        if(chat != null) {
                            // Read marks show only on your own messages in a chat whose data is
                            // found and whose type is not "SYSTEM".
                            if(youMessage && chat.type != "SYSTEM") {
                                // Sent / read marks
                                +RectangleElement().apply {
                                    size.set(12.0, 8.0)
                                    // Second mark, hidden until someone other than the sender has
                                    // read the message. updateRead switches it on and off.
                                    val bottom = +TextElement().apply {
                                        enabled = false
                                        content = "\ue0eb"
                                        align = RIGHT
                                        origin = RIGHT
                                        offset.set(2.0, 0.5)
                                    }
                                    val top = +TextElement().apply {
                                        content = "\ue0eb"
                                        align = LEFT
                                        origin = LEFT
                                        offset.set(1.0, 0.5)
                                    }
                                    // Sets the marks once at build time. The afterRender callback
                                    // then keeps them current while this chat is the selected one.
                                    read = updateRead(top, bottom, sendId)

                                    afterRender {
                                        if (mainMenu.opened && mainMenu.selectChatId == chatId) {
                                            read = updateRead(top, bottom, sendId)
                                        }
                                    }

                                    onHover read@ {
                                        if (!mainMenu.hoverListMessages) return@read
                                        if (mainMenu.hasOpenUnderMenu()) return@read
                                        if (hovered) {
                                            // For "P2P" the tooltip gives the time of the first
                                            // reader in the list. For "GROUP" it names at most 15
                                            // readers with times. When there are more, a final
                                            // line gives the remaining count, with a word form
                                            // picked by Humanize.plurals. For example, 20 readers
                                            // list 15 names and report 5 more.
                                            when (chat.type) {
                                                "P2P" -> if(read.isNotEmpty()) mainMenu.sendToolTip("Прочитано - ${getFullTime(read[0].readOn, true, false)}")
                                                "GROUP" -> {
                                                    var text = "Прочитали:"
                                                    var count = 0
                                                    // The count of readers beyond the first 15. The
                                                    // extra line is added only after the fifteenth name
                                                    // and only when this is above zero.
                                                    val remains = read.size - 15
                                                    read.take(15).forEach {
                                                        val memberId = it.memberId
                                                        val readOn = it.readOn
                                                        val memberUUID = UUID.fromString(memberId)
                                                        val nickName = chatSelection.getUserNick(memberUUID)
                                                        text += "\n$nickName - ${getFullTime(readOn, true, false)}"
                                                        mainMenu.sendToolTip(text)
                                                        count++
                                                        if(count == 15 && remains > 0) {
                                                            text += "\nИ ещё $remains ${Humanize.plurals("участник", "участника", "участников", remains)}"
                                                            mainMenu.sendToolTip(text)
                                                        }
                                                    }
                                                }
                                            }
                                        } else mainMenu.sendToolTip()
                                    }
                                }
                            }
                        }

                        // Right-clicks on the header row, the outer flex and the bubble all open
                        // the same copy menu.
                        onRightClick {
                            this@MessageChat.rightClick(mainMenu, chatSelection, senderUUID, messageText)
                        }
                        // Lays out the header children so the outer flex gets its real size.
                        update()
                    }
                    +flex

                    onRightClick {
                        this@MessageChat.rightClick(mainMenu, chatSelection, senderUUID, messageText)
                    }

                    // localDisable is set, and the scale is sizeMsg in x and y, so only smiles are
                    // drawn larger.
                    val textLine = TextElement().apply {
                        lineHeight = 12.0
                        emptyLineHeight = 12.0
                        localDisable = true
                        content = messageText
                        scale = V3(sizeMsg, sizeMsg, 1.0)
                    }
                    +textLine
                    // The outer flex must be laid out here, because the bubble size below is taken
                    // from infoMessage.size.
                    update()
                }

                val infoMessage = textBlock.run { +flex }

                // Bubble width is the wider of the smile width and the laid-out flex, plus 10.
                // Height adds 8, plus 8 per scale step above 1 for smiles. For example, a
                // 3-character smile gives width max(130, flex+10) and height flex+8+32. updateSize
                // repeats this same formula.
                textBlock.size.set(max(sizeXSmile + 10.0, infoMessage.size.x + 10.0), infoMessage.size.y + 8.0 + if(isSmile) ((sizeMsg - 1.0) * 8.0) else 0.0)
                this.size.set(281.0, textBlock.size.y)
                // An enlarged smile is drawn without the usual bubble colour.
                if(sizeMsg > 1.0) textBlock.color = BLACK_0

                // Overlay sized like the bubble, which holds the falling lines. It is attached
                // only for highlighted senders, but updateSize resizes it in every case.
                var rain = RectangleElement().apply {
                    size.set(max(sizeXSmile + 10.0, infoMessage.size.x + 10.0), infoMessage.size.y + 8.0 + if(isSmile) ((sizeMsg - 1.0) * 8.0) else 0.0)
                    align = CENTER
                    origin = CENTER
                    offset.set(0.0, 0.0)
                }

                // Accounts whose messages get a highlighted bubble
                val superUsers = listOf("00000000-0000-4000-8000-000000000001", "00000000-0000-4000-8000-000000000002",
                "00000000-0000-4000-8000-000000000003")
                val zentofx = sendId == "00000000-0000-4000-8000-000000000001"
                val rigb0s = sendId == "00000000-0000-4000-8000-000000000002"
                val pony = sendId == "00000000-0000-4000-8000-000000000003"

                // Enlarged smiles skip the highlight. Each sender id picks a matching set of four
                // colours: the fill, the outline, the line start and the line peak.
                if (superUsers.contains(sendId) && sizeMsg <= 1.0) {
                    textBlock.outLineSize = 1.0
                    val color = when {
                        zentofx -> ORANGE_DARK_62
                        rigb0s -> RED_DARK_62
                        pony -> PINK_DARK_62
                        else -> GRAY_DARK_62
                    }
                    val outLine = when {
                        zentofx -> ORANGE_28
                        rigb0s -> RED_28
                        pony -> PINK_28
                        else -> GRAY_28
                    }
                    val colorStart = when {
                        zentofx -> ORANGE_0
                        rigb0s -> RED_0
                        pony -> PINK_0
                        else -> GRAY_0
                    }
                    val colorEnd = when {
                        zentofx -> ORANGE_62
                        rigb0s -> RED_62
                        pony -> PINK_62
                        else -> GRAY_62
                    }

                    textBlock.color = color
                    textBlock.outLineColor = outLine
                    textBlock.run { +rain }
                    // Starts the self-repeating rain loop for this bubble.
                    this.rain(rain, mainMenu, textBlock, outLine, colorStart, zentofx, colorEnd)
                }

                // Sizes the bubble once now, then again on each frame while the menu is open, so
                // it follows layout changes such as a nick refresh.
                updateSize(isSmile, sizeMsg, sizeXSmile, infoMessage, textBlock, rain)
                textBlock.afterRender {
                    if (mainMenu.opened) updateSize(isSmile, sizeMsg, sizeXSmile, infoMessage, textBlock, rain)
                }

                textBlock.onRightClick {
                    this@MessageChat.rightClick(mainMenu, chatSelection, senderUUID, messageText)
                }

                +textBlock
            }
            "ICON" -> {
                // An icon message has two number fields after the type, such as "ICON:3:7". If
                // either field is missing or not an integer, build returns with no children and no
                // size set.
                val idIcon = lines.getOrNull(1)?.toIntOrNull()
                val idColor = lines.getOrNull(2)?.toIntOrNull()
                if (idIcon == null || idColor == null) return

                // Row height 38 leaves 2 units around the 34-unit square tile.
                this.size.set(281.0, 38.0)

                val content: String = chatSelection.getIconsIcon(idIcon)
                val color: Color = chatSelection.getColorIcon(idColor)

                val rectangleIcon = CarvedRectangle().apply {
                    this.carveSize = 2.125
                    this.size.set(34.0, 34.0)

                    this.align = CENTER
                    this.origin = CENTER

                    this.color = color
                }

                val text = TextElement().apply {
                    this.content = content
                    align = CENTER
                    origin = CENTER

                    // The glyph is drawn at 2.125 scale, and its offset is moved by the same
                    // factor.
                    offset.set(2.125, 1.0625)
                    scale = V3(2.125, 2.125)
                }

                rectangleIcon.run { +text }
                +rectangleIcon

            }
            "P13N" -> {

                // If the message has no ";", the gift id is a freshly generated random UUID and
                // the title stays "Error name". Otherwise the part before the first ";" is the id,
                // and the part after it is the title if present.
                var rewardUUID = "${UUID.randomUUID()}"
                var rewardTitle = "Error name"

                if(message.contains(";")) {
                    val args = message.split(";")
                    rewardUUID = args[0]
                    if(args.size >= 2) rewardTitle = args[1]
                }

                val textRectangle = CarvedRectangle().apply {
                    carveSize = 2.0
                    outLineSize = 1.0

                    // The card has a fixed 130 by 136 size. The children below are positioned
                    // against this size, and the row height is derived from it.
                    size.set(130.0, 136.0)
                    align = CENTER
                    origin = CENTER

                    color = ORANGE_DARK_62
                    outLineColor = ORANGE_28

                    + TextElement().apply {
                        localDisable = true
                        content = if (youMessage) "Вы отправили подарок" else "Вам прислали подарок"
                        align = TOP
                        origin = TOP
                        offset.set(0.0, 7.0)

                        color = ORANGE_LIGHT
                    }

                    +RectangleElement().apply {
                        this.size.set(100.0, 100.0)

                        align = TOP
                        origin = TOP
                        offset.set(0.0, 13.0)

                        + RectangleElement().apply {
                            this.size.set(100.0, 100.0)
                            align = CENTER
                            origin = CENTER

                            textureLocation = spinningGlowTexture
                            color = ORANGE_LIGHT

                            // The glow turns 0.003 degrees per frame, but only while the menu is
                            // open, no under-menu is shown and this row is enabled.
                            afterRender {
                                if (mainMenu.opened) {
                                    if(!mainMenu.hasOpenUnderMenu()) {
                                        if(this@MessageChat.enabled) {
                                            rotation.degrees += 0.003
                                            if (rotation.degrees >= Double.MAX_VALUE) {
                                                rotation.degrees = 0.0
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    +RectangleElement().apply {
                        this.size.set(72.0, 72.0)

                        align = TOP
                        origin = TOP
                        offset.set(0.0, 27.0)

                        textureLocation = giftTexture
                        color = WHITE
                    }

                    +DynamicButton("Посмотреть подарок", ColorButton.ORANGE).apply {
                        dynamicSizeX = 116.0
                        align = BOTTOM
                        origin = BOTTOM
                        offset.set(0.0, -7.0)

                        // Opens the gift menu with the id and title parsed above.
                        onLeftClick {
                            mainMenu.rewardP13NEMenu.open(rewardUUID, rewardTitle)
                        }

                        afterRender {
                            if (mainMenu.opened) {
                                // While the menu is open, the button's select state follows
                                // whether an under-menu is open.
                                select = mainMenu.hasOpenUnderMenu()
                            }
                        }

                    }
                }

                +textRectangle
                // Row height is the card height plus 4, which is 140.
                this.size.set(281.0, textRectangle.size.y + 4.0)
            }
            "TEXT" -> {
                val txtColor = GRAY_DARK
                val autoColor = GRAY
                val txtOutlineColor = GRAY_MIDDLE

                val textBlock = CarvedRectangle().apply {
                    carveSize = 2.0

                    outLineSize = 1.0
                    this.align = CENTER
                    this.origin = CENTER
                    color = txtColor
                    outLineColor = txtOutlineColor

                    val textLine = TextElement().apply {
                        lineHeight = 12.0
                        emptyLineHeight = 12.0
                        localDisable = true
                        // "%n%" markers become spaces, so the notice never gets extra line breaks
                        // from them.
                        content = messageText.replace("%n%", " ")

                        align = CENTER
                        origin = CENTER
                        offset.set(0.0, 1.0)

                        color = autoColor
                    }
                    val infoMessage = +textLine

                    // The bubble is 22 units wider and 8 units taller than the text, which pads
                    // the text around the centre.
                    this.size.set(infoMessage.size.x + 22.0, infoMessage.size.y + 8.0)
                }

                this.size.set(281.0, textBlock.size.y + 4.0)
                +textBlock
            }
            else -> {}
        }

    }

    private fun getFullTime(time: String, minor: Boolean, mini: Boolean): String {

        // Parses an ISO-8601 date-time with an offset and converts it to the system time zone.
        // Malformed input makes OffsetDateTime.parse throw, and nothing here catches it.
        val postTime = OffsetDateTime.parse(time).toInstant().atZone(ZoneId.systemDefault())

        val day: Int = postTime.dayOfMonth
        val month: Int = postTime.monthValue
        val monthNames = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
            "сентября", "октября", "ноября", "декабря")
        val year: Int = postTime.year
        val hour: Int = postTime.hour
        val minute: Int = postTime.minute
        val second: Int = postTime.second

        // Hours and minutes are zero-padded to two digits, so 9 and 5 become "09:05".
        val timeChat = "${if(hour < 10) "0$hour" else hour}:" +
                "${if(minute < 10) "0$minute" else minute}"

        // minor is checked first and wins over mini. It gives day, zero-padded month number and
        // year, then the time. The day is not padded.
        if(minor) return "${day}.${if(month < 10) "0$month" else month}.${year} г. $timeChat"
        if(mini) return timeChat

        // Full form: unpadded day, genitive month name from monthNames (month 1 maps to index 0),
        // year, then time with zero-padded seconds.
        return "${day} ${monthNames[month-1]} ${year} г. $timeChat:${if(second < 10) "0$second" else second}"
    }

    /**
     * Shows a two-entry context menu. Its actions put the sender's current nick, or the wrapped
     * message text, into the client clipboard.
     */
    private fun rightClick(mainMenu: MainMenu, chatSelection: ChatSelection, senderUUID: UUID, messageText: String) {
        val clipboard = clientApi.clipboard()

        mainMenu.sendContextMenu(
            ContextDataMenu("Копировать ник", "\ue418", hover = { clipboard.setContent(chatSelection.getUserNick(senderUUID)) }),
            ContextDataMenu("Копировать текст", "\ue419", hover = { clipboard.setContent(messageText) })
        )
    }

    // Refreshes the read marks and returns the readers other than the sender
    private fun updateRead(top: TextElement, bottom: TextElement, senderId: String): List<MssReadData> {
        // Reads messageData again on every call, so new reads appear without rebuilding the row.
        val read: List<MssReadData> = messageData.read.filter { it.memberId != senderId }
        // anyRead is true when at least one other member has read the message. That dims the
        // single mark to 0.62 alpha and shows the second mark. With no readers the single mark is
        // at full alpha.
        val anyRead = read.isNotEmpty()

        val alpha = if(anyRead) 0.62 else 1.0
        // Both assignments happen only on a change, so calling this on every frame touches the
        // elements only when the read state flips.
        if(top.color.alpha != alpha) {
            top.color.alpha = alpha
        }
        if(bottom.enabled != anyRead) {
            bottom.enabled = anyRead
        }
        return read
    }

    // Falling glowing lines inside the bubble, restarted every 2 seconds
    private fun rain(rain: RectangleElement, mainMenu: MainMenu, carved: CarvedRectangle, colorLine: Color, colorLineNull: Color, zentofx: Boolean, colorLineMax: Color) {
        // One line per 5 units of width
        val count = ((rain.size.x - 5.0) / 5.0).roundToInt()

        repeat(count) { s ->

            UIEngine.schedule(Math.random() * (s + 1)) {

                if (mainMenu.opened) {
                    // A line spawns only while the menu is open, this row is enabled, no
                    // under-menu is shown and the overlay has fewer than count children.
                    if (this.enabled) {
                        if (!mainMenu.hasOpenUnderMenu()) {
                            if (rain.children.size + 1 <= count) {
                                // Glow sprite used only when zentofx is true. It is then added to
                                // a line shrunk to 1 by 1, and its scale pulses with the colour
                                // steps below.
                                val snow = RectangleElement().apply {
                                    this.size.set(5.0, 5.0)

                                    this.align = CENTER
                                    this.origin = CENTER
                                    textureLocation = spinningGlowTexture

                                    color = colorLine

                                    afterRender {
                                        if (mainMenu.opened) {
                                            if (!mainMenu.hasOpenUnderMenu()) {
                                                if (this@MessageChat.enabled) {
                                                    rotation.degrees += 0.003
                                                    if (rotation.degrees >= Double.MAX_VALUE) {
                                                        rotation.degrees = 0.0
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                val line = RectangleElement().apply {
                                    this.size.set(
                                        1.0,
                                        (Math.random() * 10) + 4
                                    )

                                    this.align = TOP_LEFT
                                    this.origin = TOP_LEFT
                                    this.offset.set(5.0 * (s + 1), 0.0)

                                    color = colorLineNull

                                    if (zentofx) {
                                        this.size.set(1.0, 1.0)
                                        + snow
                                    }
                                }

                                // The line is added before the animations start, so it is visible
                                // from its first frame.
                                rain.addChild(line)

                                // Moves the line to rain.size.y minus its own length, so it stops
                                // flush with the bottom edge.
                                carved.animate(1.0) {
                                    line.offset.y = rain.size.y - line.size.y
                                }
                                // The colour steps add up to 1.0 second, which matches the removal
                                // scheduled below.
                                carved.animate(0.33) {
                                    line.color = colorLine

                                    if (zentofx) {
                                        snow.scale = V3(0.5, 0.5)
                                    }
                                }.thenAnimate(0.33) {

                                    line.color = colorLineMax
                                    if (zentofx) snow.scale = V3(1.0, 1.0)
                                }.thenAnimate(0.33) {

                                    line.color = colorLine
                                    if (zentofx) snow.scale = V3(0.5, 0.5)

                                }.thenAnimate(0.01) {
                                    line.color = colorLineNull
                                    if (zentofx) snow.scale = V3(0.0, 0.0)
                                }

                                // Removing after 1 second frees the slot, so the child-count check
                                // lets later spawns through.
                                UIEngine.schedule(1.0) {
                                    rain.removeChild(line)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rescheduling is unconditional. The checks above only decide whether new lines spawn on
        // each pass.
        UIEngine.schedule(2.0) {
            this@MessageChat.rain(rain, mainMenu, carved, colorLine, colorLineNull, zentofx, colorLineMax)
        }
    }

    /**
     * Repeats the bubble sizing formula from build against the current flex size. Each axis is
     * written only when it changed. Width goes to the bubble and the rain overlay. Height also
     * goes to the row, whose width stays 281.
     */
    private fun updateSize(isSmile: Boolean, sizeMsg: Double, sizeXSmile: Double, infoMessage: Flex, carved: CarvedRectangle, rain: RectangleElement) {

        val newPlus = if(isSmile) ((sizeMsg - 1.0) * 8.0) else 0.0
        val sizeX = max(sizeXSmile + 10.0, infoMessage.size.x + 10.0)
        val sizeY = infoMessage.size.y + 8.0 + newPlus

        if(carved.size.x != sizeX) {
            carved.size.x = sizeX
            rain.size.x = sizeX
        }

        if(carved.size.y != sizeY) {
            carved.size.y = sizeY
            rain.size.y = sizeY
            this.size.y = sizeY
        }
    }

}
