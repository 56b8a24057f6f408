/*
 * Returns a regex match's first capture group, converted to lowercase.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * 그룹 값 소문자화
 */
object LowercaseGroup {
    fun lowercaseGroup(m: MatchResult): String = m.groupValues[1].lowercase()
}
