/*
 * One entry of the socials:friends payload, cached under its id.
 */
package ru.oblavan.socials

import java.util.UUID

data class SocialNode(val id: UUID, val name: String, val relation: String)
