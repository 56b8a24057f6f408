package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Lower-cases the first character of the first captured group.
 */
object Decapitalizer {
    /**
     * For example, "UserService" becomes "userService". An empty group stays empty.
     */
    operator fun invoke(m: MatchResult) = m.groupValues[1].replaceFirstChar { it.lowercase() }
}
