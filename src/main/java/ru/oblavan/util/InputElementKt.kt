/*
 * Regexes for InputElement.pattern, plus a builder that creates and configures an InputElement.
 */
package ru.oblavan.util

val nicknamePattern = "[A-ZА-Яа-яЁёa-z0-9_]{0,16}".toRegex()
private val textLinePattern = "[A-Za-zА-Яа-яЁё0-9_ #\$=,.\\-/+():\\[\\]<>?!\"';^&*%~]{0,16}"
/**
 * Allows up to three lines of at most 16 characters each, joined by newlines.
 */
val textPattern = "($textLinePattern\n){0,2}$textLinePattern".toRegex()
fun input(initializer: InputElement.() -> Unit): InputElement = InputElement().apply(initializer)
