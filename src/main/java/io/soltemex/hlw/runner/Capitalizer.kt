/*
 * Uppercases the first character of a string; an empty string is returned unchanged.
 */
package io.soltemex.hlw.runner

/** Capitalize first letter */
internal object Capitalizer : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence =
        if (it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it
}
