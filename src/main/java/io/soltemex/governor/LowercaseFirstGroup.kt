package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * 첫 번째 캡처 그룹을 소문자로 변환
 */
object LowercaseFirstGroup {
    /**
     * Needs a pattern with at least one group; an unmatched group lowercases to empty.
     */
    fun lowercaseGroup(m: MatchResult): String = m.groupValues[1].lowercase()
}
