/*
 * Puts double quotes around a match's first group unless the match sits inside a string literal of
 * the given source.
 */
package io.soltemex.governor

internal class QuoteUnquotedMatch(private val source: String) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // Matches inside a string literal are left as they are
        var inString = false
        for (i in 0 until match.range.first) {
            // Each quote before the match that is not preceded by a backslash flips the state, so
            // one such quote means the match is inside a literal.
            if (source[i] == '"' && (i == 0 || source[i - 1] != '\\')) {
                inString = !inString
            }
        }
        return if (inString) {
            match.value
        } else {
            "\"${match.groupValues[1]}\""
        }
    }
}
