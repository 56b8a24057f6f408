/*
 * Replaces a match with capture groups one to three joined together, dropping any other matched
 * text.
 */
package io.soltemex.governor

internal object JoinGroups : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence =
        "" + match.groupValues[1] + match.groupValues[2] + match.groupValues[3]
}
