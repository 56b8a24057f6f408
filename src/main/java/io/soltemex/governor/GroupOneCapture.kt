package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * 첫 번째 캡처 그룹 값 반환
 */
object GroupOneCapture {
    /**
     * Fails unless the pattern has a capture group; an unmatched group gives empty.
     */
    fun groupOne(m: MatchResult): String = m.groupValues[1]
}
