/*
 * Returns a regex match's first capture group, empty if unmatched.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object GroupOneValue {
    fun groupOne(m: MatchResult): String = m.groupValues[1]
}
