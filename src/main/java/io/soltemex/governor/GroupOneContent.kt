package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * 첫 번째 캡처 그룹 값 반환
 */
internal object GroupOneContent {
    /**
     * Needs a capture group in the pattern; an unmatched group gives empty.
     */
    fun groupOne(m: MatchResult): String = m.groupValues[1]
}
