/*
 * Gives the first group's captured text and fits wherever a (MatchResult) -> String function is
 * expected.
 */
package io.soltemex.governor

internal object FirstMatchGroup : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1]
}
