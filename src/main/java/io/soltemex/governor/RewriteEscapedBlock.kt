/*
 * Replaces a match with group one, a newline, the text between the first backslash and group two,
 * and then group two.
 */
package io.soltemex.governor

internal object RewriteEscapedBlock : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val prefix = match.value.substringAfter("\\").substringBefore(match.groupValues[2])
        return match.groupValues[1] + "\n" + prefix + match.groupValues[2]
    }
}
