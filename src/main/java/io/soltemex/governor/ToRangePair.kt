/*
 * Pairs a match's second group with the range of the whole match.
 */
package io.soltemex.governor

internal object ToRangePair : (MatchResult) -> Pair<String, IntRange> {
    override fun invoke(match: MatchResult): Pair<String, IntRange> =
        match.groupValues[2] to match.range
}
