package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * 첫 번째 캡처 그룹 값 반환
 */
internal object GroupOneString {
    /**
     * An unmatched first group gives an empty string; a pattern with no group fails.
     */
    fun groupOne(m: MatchResult): String = m.groupValues[1]
}
