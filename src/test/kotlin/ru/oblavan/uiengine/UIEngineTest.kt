/*
 * Drives the UI engine through the example host and checks sizes, offsets, drawn texts and handler
 * calls against numbers worked out by hand. Most tests build elements on the
 * UIEngine.overlayContext that all tests share, then draw frames by running host script commands.
 * Drawn texts and quoted click targets come from the last frame drawn, so most tests draw a frame
 * before they read positions or click. Layout, pointer and keyboard dispatch, context menus,
 * animations, scheduled tasks and several ready-made widgets are each covered.
 */
package ru.oblavan.uiengine

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.input.Keyboard
import ru.oblavan.HostTest
import ru.oblavan.cacheTextures
import ru.oblavan.regexColor
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.sameColor
import ru.oblavan.util.collapsible
import ru.oblavan.util.input
import ru.oblavan.util.nicknamePattern
import ru.oblavan.util.rankPrefix
import ru.oblavan.util.renderHead

class UIEngineTest : HostTest() {

    /**
     * In the example host's script, "wait 0" ends its frame loop at once, and run then draws
     * exactly one frame after the command.
     */
    private fun frame() = run("wait 0")

    /**
     * Attaches the element to the overlay context that all tests share through UIEngine, and
     * returns it with its own type so that callers can keep configuring it or hold on to it.
     */
    private fun <T : RectangleElement> add(element: T) = element.also { UIEngine.overlayContext.addChild(it) }

    /**
     * A plain rectangle w by h, at offset (x, y) within its parent.
     */
    private fun box(x: Double, y: Double, w: Double, h: Double) =
        RectangleElement().apply { size = V3(w, h); offset = V3(x, y) }

    @Test
    fun `an element stands at parent + parent size x align - size x origin + offset, scaled`() {
        add(box(20.0, 10.0, 100.0, 50.0)).apply {
            +TextElement {
                content = "abc"
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-4.0, -2.0)
                scale = V3(2.0, 2.0)
            }
        }
        frame()
        // last with a predicate throws if no "abc" was drawn in that frame, so a missing text
        // fails here rather than at the sums below.
        val text = host.texts().last { it.text == "abc" }
        val width = UIEngine.clientApi.fontRenderer().getStringWidth("abc")
        // With align and origin both bottom-right, x is 20 + 100·1 − (2·width)·1 − 4, the text's
        // width being doubled by its scale.
        assertEquals(20.0 + 100.0 - 4.0 - 2 * width, text.x, 0.01)
        // Likewise y is 10 + 50 − 2·9 − 2 = 40, which takes the text's unscaled height as 9.
        assertEquals(10.0 + 50.0 - 2.0 - 2 * 9.0, text.y, 0.01)
    }

    @Test
    fun `a flex lays out its enabled children in rows or reversed columns`() {
        val grid = Flex {
            flexSpacing = 5.0
            overflowWrap = true
            // Two 18-wide boxes with 5 between end exactly at 41, so the third has to wrap.
            size = V3(41.0)
            repeat(3) { +box(0.0, 0.0, 18.0, 18.0) }
            +box(0.0, 0.0, 18.0, 18.0).apply { enabled = false }
        }
        // update lays the children out directly, with no frame drawn.
        grid.update()
        // Row one holds x 0 and 18 + 5 = 23; the third box would start at 46 and end at 64, past
        // 41, so it opens a second row at y 23.
        assertEquals(listOf(0.0 to 0.0, 23.0 to 0.0, 0.0 to 23.0), grid.children.take(3).map { it.offset.x to it.offset.y })
        // The height 41 is the second row's bottom, 23 + 18.
        assertEquals(V3(41.0, 41.0), grid.size)
        val column = Flex {
            flexDirection = FlexDirection.DOWN
            flexSpacing = 2.0
            reversed = true
        }
        // plus hands back the added child, which is how its offset can be read after layout.
        val first = column + box(0.0, 0.0, 10.0, 5.0)
        val second = column + box(0.0, 0.0, 20.0, 7.0)
        column.update()
        // Reversed, the last child added comes first: second sits at 0, and first sits at 7 + 2 =
        // 9.
        assertEquals(0.0, second.offset.y)
        assertEquals(9.0, first.offset.y)
        // The width is that of the widest child, 20; the height is 7 + 2 + 5 = 14.
        assertEquals(V3(20.0, 14.0), column.size)
    }

    @Test
    fun `a click reaches every enabled element under the pointer inside its clip`() {
        val clicks = mutableListOf<String>()
        lateinit var hidden: RectangleElement
        lateinit var top: RectangleElement
        // The root covers 300..400 by 200..300 on screen, so every click below lands inside it.
        val root = add(box(300.0, 200.0, 100.0, 100.0).apply { onLeftClick { clicks += "root" } })
        root.apply {
            // removes itself while the click is handed out: the others still get it
            +box(0.0, 0.0, 50.0, 50.0).apply { onLeftClick { clicks += "a"; root.removeChild(this) } }
            top = +box(0.0, 0.0, 30.0, 30.0).apply {
                onLeftClick { clicks += "b" }
                // a child leaves before its parent: its onHover still sees the parent hovered
                onHover { if (!hovered) clicks += "left, root hovered: ${root.hovered}" }
            }
            // Disabled: neither it nor its child gets the click at 310,210, though both cover that
            // point.
            hidden = +box(0.0, 0.0, 30.0, 30.0).apply {
                enabled = false
                onLeftClick { clicks += "hidden" }
                +box(0.0, 0.0, 30.0, 30.0).apply { onLeftClick { clicks += "hidden child" } }
            }
            +box(0.0, 60.0, 10.0, 10.0).apply {
                // mask clips what lies inside this 10 by 10 box at 300..310, 260..270, so its 40
                // by 40 child answers only there.
                mask = true
                +box(0.0, 0.0, 40.0, 40.0).apply { onLeftClick { clicks += "masked" } }
            }
        }
        frame()
        // The host's click moves the pointer, draws a frame and then sends press and release
        // there; 310,210 lies in root, a and top.
        run("click 310 210")
        // Parent before children, and children in the order added; the disabled branch and the
        // masked child add nothing.
        assertEquals(listOf("root", "a", "b"), clicks)
        assertTrue(top.hovered)
        assertFalse(hidden.hovered)
        run("move 500 10")
        assertEquals("left, root hovered: true", clicks.last())
        clicks.clear()
        // 320,275 is in root but below the clip's 270 edge, though inside the child's unclipped
        // 300 bottom, so only root answers; 305,265 is inside the clip and reaches the masked
        // child.
        run("click 320 275", "click 305 265")
        assertEquals(listOf("root", "root", "masked"), clicks)
    }

    @Test
    fun `keys go to the clicked field of the open gui, a capital whose lower case is allowed included`() {
        val gui = ContextGui()
        var entered = ""
        val field = InputElement(gui).apply {
            size = V3(100.0, 19.0)
            offset = V3(100.0, 100.0)
            // Only a, b and c may be typed; an upper-case letter whose lower case is listed passes
            // as well.
            allowSymbols = "abc"
            maxSymbol = 4
            enterPress = { entered = content }
        }
        val other = InputElement(gui).apply {
            size = V3(100.0, 19.0)
            offset = V3(100.0, 150.0)
            // It starts out typing, to show that clicking the first field takes typing away from
            // it.
            typing = true
        }
        gui.rootElement.apply {
            +field
            +other
        }
        gui.open()
        // 110,110 lies in field (100..200, 100..119). Of "AbX cC", X and the space are refused,
        // which leaves "AbcC"; BACK drops the C, and RETURN hands "Abc" to enterPress.
        run("click 110 110", "type AbX cC", "key BACK", "key RETURN")
        assertEquals("Abc", entered)
        assertFalse(other.typing)
        assertEquals("", other.content)
        // On ESCAPE the host itself closes only a chat screen, so the second screen line comes
        // from the gui closing itself.
        run("key ESCAPE")
        assertFalse(gui.opened)
        // displayScreen prints the screen's simple class name, and "none" for null.
        assertEquals(listOf("screen> ContextGuiScreen", "screen> none"), output().filter { it.startsWith("screen>") })
    }

    @Test
    fun `a context menu item runs its action alone, and any click closes the menu`() {
        val gui = ContextGui()
        var below = 0
        var copied = 0
        // A box over the whole 640 by 360 screen counts every click that reaches what lies under
        // the menu.
        gui.rootElement.apply { +box(0.0, 0.0, 640.0, 360.0).apply { onLeftClick { below++ } } }
        gui.open()
        run("move 200 100")
        gui.sendContextMenu(ContextDataMenu("Копировать", "i") { copied++ })
        frame()
        // A quoted click aims at the centre of the last drawn text that contains the words, so the
        // frame above must have drawn the menu.
        run("click \"Копировать\"")
        // The item's action ran once, and the box below got nothing.
        assertEquals(1 to 0, copied to below)
        assertFalse(host.texts().any { it.text.contains("Копировать") })
        gui.sendContextMenu(ContextDataMenu("Копировать", "i") { copied++ })
        frame()
        // Both clicks reach the box below, and copied stays 1 even at 200,110 after the first
        // click closed the menu.
        run("click 10 10", "click 200 110")
        assertEquals(1 to 2, copied to below)
    }

    @Test
    fun `an animated number reaches its end value, then the chained one, and constants stay`() {
        val element = add(CarvedRectangle().apply {
            size = V3(10.0, 10.0)
            color = WHITE
            align = CENTER
        })
        element.animate(0.1) {
            size.x = 50.0
            color.alpha = 0.5
            align = RIGHT
            outLineSize = 2.0
        }.thenAnimate(0.1) { size.y = 30.0 }
        // Nothing has changed yet: the block's assignments become end values, reached over 0.1 s.
        assertEquals(10.0, element.size.x)
        // 0.4 s covers both 0.1 s steps, the chained one following the first.
        run("wait 0.4")
        assertEquals(V3(50.0, 30.0), element.size)
        assertEquals(0.5, element.color.alpha)
        assertEquals(1.0, element.align.x)
        assertEquals(2.0, element.outLineSize)
        // The block wrote through color and align, yet the writes did not reach the shared WHITE,
        // CENTER and RIGHT.
        assertEquals(listOf(1.0, 0.5, 1.0), listOf(WHITE.alpha, CENTER.x, RIGHT.x))
    }

    @Test
    fun `a scheduled task runs on the first frame after its delay`() {
        var ran = 0
        UIEngine.schedule(0.2) { ran++ }
        // One frame drawn right after scheduling still falls before the 0.2 s delay.
        frame()
        assertEquals(0, ran)
        run("wait 0.3")
        // Several frames pass after the 0.2 s mark, yet the task ran only once.
        assertEquals(1, ran)
    }

    @Test
    fun `a rank prefix takes its colour from the code and its width from the bare text`() {
        val game = add(rankPrefix { text = "§cAdmin" })
        val own = add(rankPrefix { text = "¨ff8800Mod" })
        val dark = add(rankPrefix(dark = true) { text = "§cAdmin" })
        frame()
        val font = UIEngine.clientApi.fontRenderer()
        // The width is that of the text without its colour code, plus 8; the height is 11.
        assertEquals(V3(font.getStringWidth("Admin") + 8.0, 11.0), game.size)
        // The §c code sets the fill colour, at alpha 0.82.
        assertTrue(game.color.sameColor(Color(255, 85, 85, 0.82)))
        assertEquals(font.getStringWidth("Mod") + 8.0, own.size.x)
        // A ¨ followed by six hex digits gives the colour directly.
        assertTrue(own.color.sameColor(Color(255, 136, 0, 0.82)))
        // The dark variant ignores the code and uses GRAY.
        assertTrue(dark.color.sameColor(GRAY))
        game.text = ""
        // The text is taken after a frame's drawing: the next frame shows it
        repeat(2) { frame() }
        // An empty text gives width 0, with no 8 added.
        assertEquals(0.0, game.size.x)
        // Only the dark prefix still draws "Admin".
        assertEquals(1, texts().count { it == "Admin" })
        // regexColor removes both § codes, §R included, as well as the ¨ hex code.
        assertEquals("Admin: Mod", "§cAdmin: ¨ff8800Mod§R".replace(regexColor, ""))
    }

    @Test
    fun `a collapsible is its header high collapsed and adds its content expanded`() {
        val section = add(collapsible("Секция") {
            offset = V3(250.0, 100.0)
            content.flexSpacing = 9.0
            content + box(0.0, 0.0, 172.0, 13.0)
            content + box(0.0, 0.0, 172.0, 13.0)
        })
        frame()
        // Collapsed, only the 19-high header counts.
        assertEquals(19.0, section.size.y)
        // Clicking the header's text toggles the section; the size is read after 0.3 s of frames.
        run("click \"Секция\"", "wait 0.3")
        // Expanded: the header's 19, two 13-high boxes with 9 between, and 5 more, 59 in all.
        assertEquals(19.0 + 13.0 + 9.0 + 13.0 + 5.0, section.size.y)
        run("click \"Секция\"", "wait 0.3")
        assertEquals(19.0, section.size.y)
    }

    @Test
    fun `text input keeps what its pattern accepts`() {
        // Cyrillic letters, digits and an underscore pass, while 17 letters or a hyphen do not.
        assertTrue(nicknamePattern.matches("Игрок_2024"))
        assertFalse(nicknamePattern.matches("a".repeat(17)))
        assertFalse(nicknamePattern.matches("a-b"))
        // Each \r is typed with key code 0 and is kept as a line break; handleInput works with no
        // frame and no open gui.
        val field = input { }
        "ab\rcd\ref\rg".forEach { field.handleInput(it, 0) }
        assertEquals("ab\ncd\nefg", field.value)
        // Backspace comes as a key code with no character and deletes the g.
        field.handleInput('\u0000', Keyboard.KEY_BACK)
        repeat(20) { field.handleInput('z', 0) }
        // Of the 20 z typed, only 14 are kept, so the value stops at 22 characters with line
        // breaks counted.
        assertEquals("ab\ncd\nef" + "z".repeat(14), field.value)
    }

    @Test
    fun `a head keeps a complete cached skin and fills an incomplete one`() {
        val cached = UUID.randomUUID()
        val partial = UUID.randomUUID()
        // cacheTextures is shared state keyed by player UUID, and it is filled here before the
        // heads are drawn.
        cacheTextures[cached] = mutableMapOf("skinURL" to "u", "skinDigest" to "d")
        cacheTextures[partial] = mutableMapOf("skinURL" to "u")
        add(renderHead(cached, "A") { })
        add(renderHead(partial, "B") { })
        frame()
        // An entry that has both skinURL and skinDigest stays exactly as it was.
        assertEquals(mapOf("skinURL" to "u", "skinDigest" to "d"), cacheTextures[cached])
        // An entry without skinDigest has both keys replaced, with a URL ending in the UUID and
        // the UUID itself as the digest.
        assertEquals(mapOf("skinURL" to "https://webdata.example/textures/skin/$partial", "skinDigest" to "$partial"), cacheTextures[partial])
    }
}
