/*
 * Builds a RankComponent; dark=true forces dark on after the builder runs.
 */
package ru.oblavan.util

fun rankPrefix(dark: Boolean = false, builder: RankComponent.() -> Unit) = RankComponent().apply(builder).apply {
    if (dark) this.dark = true
}
