/*
 * Implements a retained UI over the host client. While elements are drawn each frame, the screen
 * rectangle and clip of each one are recorded as hits, and later mouse and key events are tested
 * against those hits. frame runs due tasks and tweens, then draws the open gui's root,
 * overlayContext, and the gui's context menu and tooltip. It then swaps in the new hits and
 * recomputes hover. Input sees only the last frame's hits, so an element that was not drawn then
 * gets no hover, click or key. initialize must run first, because it sets clientApi and registers
 * every handler.
 */
package ru.oblavan.uiengine

import dev.xdark.clientapi.ClientApi
import dev.xdark.clientapi.event.input.KeyPress
import dev.xdark.clientapi.event.input.MouseMove
import dev.xdark.clientapi.event.input.MousePress
import dev.xdark.clientapi.event.input.MouseRelease
import dev.xdark.clientapi.event.render.RenderTickPost
import dev.xdark.clientapi.render.Renderer
import kotlin.math.ceil
import kotlin.math.floor
import org.lwjgl.input.Keyboard
import ru.oblavan.clientapi.registerHandler
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.Task
import ru.oblavan.uiengine.eventloop.Tween
import ru.oblavan.uiengine.utility.V3

/** Where an element was drawn in the last frame (screen units), inside which clip. */
internal class Hit(val element: RectangleElement, val rect: DoubleArray, val clip: DoubleArray?, val menu: Boolean) {
    /**
     * Rects are [left, top, right, bottom], with right and bottom exclusive, so a point exactly on
     * the far edge misses.
     */
    fun contains(x: Double, y: Double) = inside(rect, x, y) && (clip == null || inside(clip, x, y))

    private fun inside(r: DoubleArray, x: Double, y: Double) = x >= r[0] && x < r[2] && y >= r[1] && y < r[3]
}

/** Runs on mouse release (left button) over the element. */
fun RectangleElement.onMouseUp(action: () -> Unit) {
    mouseUpActions += action
}

/**
 * The engine: draws overlayContext and the open ContextGui each frame through the host's renderer,
 * runs scheduled tasks and animations by real time, and hands the pointer and keys to the elements.
 */
object UIEngine {
    lateinit var clientApi: ClientApi
    val overlayContext = RectangleElement()

    /**
     * False until initialize has set clientApi.
     */
    internal val ready get() = ::clientApi.isInitialized
    internal var gui: ContextGui? = null
    internal val tasks = mutableListOf<Task>()
    /**
     * One tween per element and Int key; a new tween under the same key takes over the entry.
     */
    internal val tweens = LinkedHashMap<Pair<RectangleElement, Int>, Tween>()
    internal var mouseX = 0.0
    internal var mouseY = 0.0
    /**
     * Filled by the render calls of the frame in progress; it becomes hits only once the frame
     * ends.
     */
    internal var drawing = ArrayList<Hit>()
    /**
     * Turned off while the tooltip draws, so the tooltip never becomes a hit and cannot take the
     * pointer from what is under it.
     */
    internal var recordHits = true
    /**
     * Turned on while the context menu draws, so its hits are marked menu and under gives them
     * priority.
     */
    internal var menuPass = false
    private var hits = listOf<Hit>()
    private var hoveredNow = setOf<RectangleElement>()

    /**
     * Seconds on a monotonic clock; task times and tween steps use this same base.
     */
    internal fun now() = System.nanoTime() / 1e9

    /** Resets the engine and registers its handlers with the mod's listener. */
    fun initialize(api: ClientApi) {
        clientApi = api
        // Clearing state here means a second initialize starts with no leftover elements, tasks,
        // tweens or gui.
        overlayContext.children.clear()
        overlayContext.size = V3(api.resolution().scaledWidth.toDouble(), api.resolution().scaledHeight.toDouble())
        tasks.clear()
        tweens.clear()
        gui = null
        hits = listOf()
        hoveredNow = setOf()
        registerHandler<RenderTickPost> { frame() }
        registerHandler<MouseMove> {
            mouseX = it.x.toDouble()
            mouseY = it.y.toDouble()
            // Hover is recomputed on every move, using the hits of the last frame.
            updateHover()
        }
        registerHandler<MousePress> { press(it.button, it.x.toDouble(), it.y.toDouble()) }
        registerHandler<MouseRelease> { event ->
            if (event.button == 0) under(event.x.toDouble(), event.y.toDouble()).forEach { element ->
                element.mouseUpActions.toList().forEach { it() }
            }
        }
        registerHandler<KeyPress> { key(it.character, it.keyCode) }
    }

    /**
     * The due time is absolute, so a task set from inside another task waits at least until the
     * next frame.
     */
    fun schedule(seconds: Double, action: () -> Unit) = Task(now() + seconds, action).also { tasks += it }

    /** The text, cut and ended with "..." when it is wider than width. */
    fun getMessageTrim(text: String, width: Int): String {
        val font = clientApi.fontRenderer()
        if (font.getStringWidth(text) <= width) return text
        var cut = text
        // Drops one character at a time until the text plus "..." fits; if nothing fits, the
        // result is "..." alone.
        while (cut.isNotEmpty() && font.getStringWidth("$cut...") > width) cut = cut.dropLast(1)
        return "$cut..."
    }

    private fun frame() {
        val now = now()
        // Due tasks are copied out and sorted before running, so tasks that a running task
        // schedules do not disturb this loop.
        tasks.filter { it.time <= now }.sortedBy { it.time }.forEach {
            tasks.remove(it)
            it.action()
        }
        tweens.entries.toList().forEach { (key, tween) ->
            if (!tween.step(now) && tweens[key] === tween) tweens.remove(key)
        }
        val renderer = clientApi.renderer()
        val resolution = clientApi.resolution()
        val screen = V3(resolution.scaledWidth.toDouble(), resolution.scaledHeight.toDouble())
        drawing = ArrayList()
        overlayContext.size = screen
        // A gui whose screen the host no longer shows is closed before anything is drawn.
        gui?.let { if (clientApi.minecraft().currentScreen() !== it.screen) it.close() }
        gui?.rootElement?.apply {
            size = screen
            render(renderer, screen, 0.0, 0.0, 1.0, 1.0, null)
        }
        // The toasts stand over the gui's panels, under its context menu and tooltip
        overlayContext.render(renderer, screen, 0.0, 0.0, 1.0, 1.0, null)
        gui?.let { gui ->
            gui.contextMenu?.let {
                menuPass = true
                place(it, screen, it.offset.x, it.offset.y)
                it.render(renderer, screen, 0.0, 0.0, 1.0, 1.0, null)
                menuPass = false
            }
            gui.tooltip?.let {
                recordHits = false
                // Placed 8 units right of and below the pointer, then pulled inside the screen.
                place(it, screen, mouseX + 8.0, mouseY + 8.0)
                it.render(renderer, screen, 0.0, 0.0, 1.0, 1.0, null)
                recordHits = true
            }
        }
        // Hover is recomputed right after the swap, so an element that appears under a still
        // pointer becomes hovered without a move.
        hits = drawing
        updateHover()
    }

    /** Keeps a popup at (x, y) but inside the screen. */
    private fun place(popup: RectangleElement, screen: V3, x: Double, y: Double) {
        // Clamps the popup to the far edge first, then to 0. A popup 100 wide asked to sit at x =
        // 350 on a 400-wide screen lands at 300. A popup wider than the screen lands at 0.
        popup.offset.set(
            x.coerceAtMost(screen.x - popup.size.x).coerceAtLeast(0.0),
            y.coerceAtMost(screen.y - popup.size.y).coerceAtLeast(0.0)
        )
    }

    /** The elements drawn under the point in the last frame; over the context menu, only its own. */
    private fun under(x: Double, y: Double): List<RectangleElement> {
        val found = hits.filter { it.contains(x, y) }
        val menu = found.filter { it.menu }
        // distinct is needed because one element can record several hits in a frame.
        return (menu.ifEmpty { found }).map { it.element }.distinct()
    }

    private fun updateHover() {
        val now = hits.filter { it.contains(mouseX, mouseY) }.map { it.element }.toSet()
        // Leaving runs innermost first and entering outermost first, so a child's onHover still
        // sees its parents hovered
        val changed = (hoveredNow - now).reversed() + (now - hoveredNow)
        hoveredNow = now
        changed.forEach { element ->
            element.hovered = element in now
            // Actions run from a copy, so they can add or remove handlers safely.
            element.hoverActions.toList().forEach { it() }
        }
    }

    private fun press(button: Int, x: Double, y: Double) {
        mouseX = x
        mouseY = y
        val gui = gui
        val menu = gui?.contextMenu
        under(x, y).forEach { element ->
            (if (button == 0) element.leftClickActions else element.rightClickActions).toList().forEach { it() }
        }
        // Any press closes the context menu, unless a click action replaced it with a different
        // menu, which then stays open.
        if (gui != null && menu != null && gui.contextMenu === menu) gui.contextMenu = null
    }

    private fun key(character: Char, keyCode: Int) {
        val gui = gui ?: return
        // Escape closes the gui and never reaches an input.
        if (keyCode == Keyboard.KEY_ESCAPE) return gui.close()
        // Of the typing inputs registered with the gui, the one drawn last (the topmost) gets the
        // key.
        hits.map { it.element }.lastOrNull { it is InputElement && it.typing && it in gui.inputs }
            ?.let { (it as InputElement).key(character, keyCode) }
    }

    internal fun intersect(clip: DoubleArray?, rect: DoubleArray): DoubleArray {
        if (clip == null) return rect
        val x1 = maxOf(clip[0], rect[0])
        val y1 = maxOf(clip[1], rect[1])
        // Right and bottom never fall below left and top, so a rect outside the clip becomes empty
        // rather than negative. For example, clip [0,0,100,100] and rect [150,10,200,20] give
        // [150,10,150,20].
        return doubleArrayOf(x1, y1, maxOf(x1, minOf(clip[2], rect[2])), maxOf(y1, minOf(clip[3], rect[3])))
    }

    internal fun scissor(renderer: Renderer, clip: DoubleArray?) {
        if (clip == null) return renderer.disableScissor()
        val x = floor(clip[0]).toInt()
        val y = floor(clip[1]).toInt()
        // Edges are rounded outward: [1.5, 2.2, 10.1, 20.0] becomes x 1, y 2, width 10, height 18.
        renderer.enableScissor(x, y, ceil(clip[2]).toInt() - x, ceil(clip[3]).toInt() - y)
    }
}
