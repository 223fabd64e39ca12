/*
 * A lateinit holder for one KotlinMod; reading it before assignment throws.
 */
package ru.oblavan.clientapi

object KotlinModHolder {
    lateinit var mod: KotlinMod
}
