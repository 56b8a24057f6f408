package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * 매칭된 전체 값의 앞뒤 공백 제거
 */
internal object TrimmedMatch {
    /**
     * Uses the whole match, so the pattern needs no capture group.
     */
    fun trimmedValue(m: MatchResult): String = m.value.trim()
}
