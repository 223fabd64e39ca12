/*
 * Creates a CollapsibleElement with the header text, then runs the configuring lambda on it.
 */
package ru.oblavan.util

fun collapsible(text: String, action: CollapsibleElement.() -> Unit): CollapsibleElement = CollapsibleElement(text).apply(action)
