/*
 * Holds a mutable colour: whole-number red, green and blue with alpha from 0 to 1. argb packs it
 * into one int for drawing. at and put expose the four channels by index 0 to 3, which the
 * animation code uses to tween colours. The free functions build colours from hex text and game
 * colour codes, and the constants give shared palettes that elements copy before changing.
 */
package ru.oblavan.uiengine.utility

import kotlin.math.roundToInt

class Color(var red: Int, var green: Int, var blue: Int, var alpha: Double = 1.0) {

    fun copy() = Color(red, green, blue, alpha)

    /**
     * Each channel is clamped first, so a tweened value outside its range cannot spill into the
     * next byte. For example, alpha 0.62 gives 158 in the top byte, and Color(42, 102, 189) gives
     * 0xFF2A66BD.
     */
    internal fun argb() = ((alpha.coerceIn(0.0, 1.0) * 255).roundToInt() shl 24) or
            (red.coerceIn(0, 255) shl 16) or (green.coerceIn(0, 255) shl 8) or blue.coerceIn(0, 255)

    internal fun at(i: Int): Double = when (i) {
        0 -> red.toDouble()
        1 -> green.toDouble()
        2 -> blue.toDouble()
        else -> alpha
    }

    /**
     * Red, green and blue are rounded, so a tween value of 12.6 becomes 13; any index of 3 or
     * above sets alpha.
     */
    internal fun put(i: Int, value: Double) {
        when (i) {
            0 -> red = value.roundToInt()
            1 -> green = value.roundToInt()
            2 -> blue = value.roundToInt()
            else -> alpha = value
        }
    }
}

/**
 * Compares all four fields exactly, with alpha compared as a double.
 */
fun Color.sameColor(other: Color) = red == other.red && green == other.green && blue == other.blue && alpha == other.alpha

@JvmName("sameColors")
fun sameColor(first: Color, second: Color) = first.sameColor(second)

/**
 * "rrggbb" (a leading '#' is allowed) to a colour; null or unreadable text gives white.
 */
fun hexToColor(hex: String?, alpha: Double = 1.0): Color {
    // Text that does not parse falls back to white; the channels come from shifting and masking,
    // so "2A66BD" gives 42, 102, 189.
    val rgb = hex?.removePrefix("#")?.toIntOrNull(16) ?: 0xFFFFFF
    return Color((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF, alpha)
}

fun hex(hex: String, alpha: Double = 1.0) = hexToColor(hex, alpha)

/**
 * Hue, saturation and brightness (0..1) to 0xRRGGBB.
 */
fun hsbToRGB(hue: Float, saturation: Float, brightness: Float) =
    java.awt.Color.HSBtoRGB(hue, saturation, brightness) and 0xFFFFFF

private const val minecraftCodes = "0123456789abcdef"
private val minecraftColors = intArrayOf(
    0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
)

/**
 * The game's colour of a "§x" code; other codes (§r, §k, …) give white.
 */
fun minecraftColor(code: String): Color {
    // An empty code reads as 'f' (white). toHexString drops leading zeros, so 0x0000AA becomes
    // "aa", which still parses to blue 170.
    val i = minecraftCodes.indexOf(code.lowercase().lastOrNull() ?: 'f')
    return hexToColor(Integer.toHexString(if (i < 0) 0xFFFFFF else minecraftColors[i]))
}

val WHITE = Color(255, 255, 255)
val WHITE_62 = Color(255, 255, 255, 0.62)
val BLACK_0 = Color(0, 0, 0, 0.0)
val BLACK_62 = Color(0, 0, 0, 0.62)

val GRAY = Color(112, 112, 112)
val GRAY_LIGHT = Color(168, 168, 168)
val GRAY_MIDDLE = Color(75, 75, 75)
val GRAY_DARK = Color(54, 54, 54)
val GRAY_0 = Color(112, 112, 112, 0.0)
val GRAY_28 = Color(112, 112, 112, 0.28)
val GRAY_62 = Color(112, 112, 112, 0.62)
val GRAY_DARK_62 = Color(54, 54, 54, 0.62)

val ORANGE_LIGHT = Color(255, 200, 120)
val ORANGE_0 = Color(255, 145, 30, 0.0)
val ORANGE_28 = Color(255, 145, 30, 0.28)
val ORANGE_62 = Color(255, 145, 30, 0.62)
val ORANGE_DARK_62 = Color(110, 60, 10, 0.62)

val PINK_0 = Color(240, 90, 190, 0.0)
val PINK_28 = Color(240, 90, 190, 0.28)
val PINK_62 = Color(240, 90, 190, 0.62)
val PINK_DARK_62 = Color(100, 35, 80, 0.62)

val RED_0 = Color(169, 25, 37, 0.0)
val RED_28 = Color(169, 25, 37, 0.28)
val RED_62 = Color(169, 25, 37, 0.62)
val RED_DARK_62 = Color(80, 12, 18, 0.62)

enum class ColorButton(internal val color: Color) {
    RED(Color(169, 25, 37)),
    BLUE(Color(42, 102, 189)),
    ORANGE(Color(255, 145, 30))
}
