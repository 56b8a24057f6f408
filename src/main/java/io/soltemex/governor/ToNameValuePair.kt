/*
 * Turns a match into a pair of its first two groups.
 */
package io.soltemex.governor

internal object ToNameValuePair : (MatchResult) -> Pair<String, String> {
    override fun invoke(match: MatchResult): Pair<String, String> =
        match.groupValues[1] to match.groupValues[2]
}
