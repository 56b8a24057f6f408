/*
 * Takes a match and returns group one, skipping the full-match entry at index 0.
 */
package io.soltemex.governor

internal object FirstGroupOf : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1]
}
