/*
 * Gives the raw text of an error location's line, as a CharSequence.
 */
package io.soltemex.governor

object ContentOf {
    operator fun invoke(location: ErrorLocation): CharSequence = location.rawLine
}
