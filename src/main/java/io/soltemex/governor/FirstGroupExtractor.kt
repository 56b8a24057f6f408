/*
 * Returns capture group 1 of a match, or an empty string if that group did not take part.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

object FirstGroupExtractor {
    operator fun invoke(m: MatchResult) = m.groupValues[1]
}
