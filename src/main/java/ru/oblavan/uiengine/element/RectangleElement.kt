package ru.oblavan.uiengine.element

import dev.xdark.clientapi.render.Renderer
import dev.xdark.clientapi.resource.ResourceLocation
import ru.oblavan.uiengine.Hit
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.V3

/**
 * Rotation of an element about its centre. The value is in radians, whatever its name says: the
 * callers turn an arrow by Math.PI and spin a glow by 0.003 a frame.
 */
class Rotation(var degrees: Double = 0.0)

/**
 * The base element. Its place is the parent's place plus parent.size * align - size * origin +
 * offset, scaled by scale. Setters of the vectors and colours store copies, so a shared constant
 * is never changed through an element.
 */
open class RectangleElement {
    var size = V3()
        set(value) { field = value.copy() }
    var offset = V3()
        set(value) { field = value.copy() }
    var align = V3()
        set(value) { field = value.copy() }
    var origin = V3()
        set(value) { field = value.copy() }
    var scale = V3(1.0, 1.0, 1.0)
        set(value) { field = value.copy() }
    val rotation = Rotation()
    var color = Color(0, 0, 0, 0.0)
        set(value) { field = value.copy() }
    var textureLocation: ResourceLocation? = null
    var enabled = true
    var hovered = false
        internal set
    /** Clips the children to this element's rectangle. */
    var mask = false
    /** False hides this element's own fill. */
    var colorMask = true
    val children: MutableList<RectangleElement> = mutableListOf()

    internal val hoverActions = mutableListOf<() -> Unit>()
    internal val leftClickActions = mutableListOf<() -> Unit>()
    internal val rightClickActions = mutableListOf<() -> Unit>()
    internal val mouseUpActions = mutableListOf<() -> Unit>()
    private val afterRenderActions = mutableListOf<() -> Unit>()
    private val beforeRenderActions = mutableListOf<() -> Unit>()
    private val beforeTransformActions = mutableListOf<() -> Unit>()

    /** Runs when hovered changes, both ways. */
    fun onHover(action: () -> Unit) { hoverActions += action }
    fun onLeftClick(action: () -> Unit) { leftClickActions += action }
    fun onRightClick(action: () -> Unit) { rightClickActions += action }
    fun afterRender(action: () -> Unit) { afterRenderActions += action }
    fun beforeRender(action: () -> Unit) { beforeRenderActions += action }
    fun beforeTransform(action: () -> Unit) { beforeTransformActions += action }

    operator fun <T : RectangleElement> T.unaryPlus(): T = also { this@RectangleElement.addChild(it) }
    operator fun <T : RectangleElement> plus(child: T): T = child.also { addChild(it) }
    fun addChild(child: RectangleElement) { if (child !in children) children += child }
    fun removeChild(child: RectangleElement) { children -= child }

    /** Per-frame work before placing: text sizes, flex layout. */
    internal open fun layoutFrame() {}

    internal open fun clipsChildren() = mask

    /** Draws this element alone, in its own coordinates (0, 0) to (size.x, size.y). */
    internal open fun drawSelf(renderer: Renderer) {
        if (!colorMask) return
        val texture = textureLocation
        if (texture != null) renderer.drawTexture(texture, 0.0, 0.0, size.x, size.y, color.argb())
        else if (color.alpha > 0.0) renderer.drawRect(0.0, 0.0, size.x, size.y, color.argb())
    }

    // Animated numbers: size, offset, align, origin, scale (3 each), colour rgba, rotation
    internal open val animCount get() = 20

    internal open fun animGet(i: Int): Double = when {
        i < 15 -> vector(i / 3).at(i % 3)
        i < 19 -> color.at(i - 15)
        else -> rotation.degrees
    }

    internal open fun animSet(i: Int, value: Double) = when {
        i < 15 -> vector(i / 3).put(i % 3, value)
        i < 19 -> color.put(i - 15, value)
        else -> rotation.degrees = value
    }

    private fun vector(k: Int) = when (k) {
        0 -> size
        1 -> offset
        2 -> align
        3 -> origin
        else -> scale
    }

    /**
     * Draws this element and its children. (x0, y0) is the parent's top left on the screen and
     * (sx, sy) its scale; clip is the screen rectangle the parent allows, or null.
     */
    internal fun render(renderer: Renderer, parent: V3, x0: Double, y0: Double, sx: Double, sy: Double, clip: DoubleArray?) {
        if (!enabled) return
        beforeTransformActions.toList().forEach { it() }
        layoutFrame()
        val px = parent.x * align.x + offset.x
        val py = parent.y * align.y + offset.y
        val nsx = sx * scale.x
        val nsy = sy * scale.y
        val x = x0 + sx * px - nsx * size.x * origin.x
        val y = y0 + sy * py - nsy * size.y * origin.y
        renderer.pushMatrix()
        renderer.translate(px, py, offset.z)
        renderer.scale(scale.x, scale.y, 1.0)
        renderer.translate(-size.x * origin.x, -size.y * origin.y, 0.0)
        beforeRenderActions.toList().forEach { it() }
        if (rotation.degrees != 0.0) {
            renderer.translate(size.x / 2, size.y / 2, 0.0)
            renderer.rotate(Math.toDegrees(rotation.degrees), 0.0, 0.0, 1.0)
            renderer.translate(-size.x / 2, -size.y / 2, 0.0)
        }
        drawSelf(renderer)
        val rect = doubleArrayOf(x, y, x + nsx * size.x, y + nsy * size.y)
        if (UIEngine.recordHits) UIEngine.drawing += Hit(this, rect, clip, UIEngine.menuPass)
        val inner = if (clipsChildren()) UIEngine.intersect(clip, rect) else clip
        if (inner !== clip) UIEngine.scissor(renderer, inner)
        children.sortedBy { it.offset.z }.forEach { it.render(renderer, size, x, y, nsx, nsy, inner) }
        if (inner !== clip) UIEngine.scissor(renderer, clip)
        afterRenderActions.toList().forEach { it() }
        renderer.popMatrix()
    }
}
