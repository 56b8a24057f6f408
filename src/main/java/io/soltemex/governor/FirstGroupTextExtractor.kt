/*
 * Yields the match's first capture group; a pattern with no groups throws on index 1.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

object FirstGroupTextExtractor {
    operator fun invoke(m: MatchResult) = m.groupValues[1]
}
