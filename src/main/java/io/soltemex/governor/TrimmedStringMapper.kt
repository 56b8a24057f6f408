/*
 * Removes leading and trailing whitespace from a string using Kotlin trim.
 */
package io.soltemex.governor

object TrimmedStringMapper {
    fun trim(s: String): String = s.trim()
}
