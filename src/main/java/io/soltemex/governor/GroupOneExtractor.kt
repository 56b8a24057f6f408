/*
 * Returns a regex match's first capture group; a pattern without groups throws.
 */
package io.soltemex.governor

object GroupOneExtractor : (MatchResult) -> String {
    override fun invoke(m: MatchResult) = m.groupValues[1]
}
