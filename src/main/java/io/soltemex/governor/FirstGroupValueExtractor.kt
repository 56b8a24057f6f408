/*
 * Gives group 1 of the match, so the regex needs at least one capturing group.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

object FirstGroupValueExtractor {
    operator fun invoke(m: MatchResult) = m.groupValues[1]
}
