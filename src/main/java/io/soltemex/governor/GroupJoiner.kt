package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Joins the first two captured groups with an underscore.
 */
object GroupJoiner {
    /**
     * The regex needs at least two groups. For example, groups "get" and "Id" give "get_Id".
     */
    operator fun invoke(result: MatchResult) = "${result.groupValues[1]}_${result.groupValues[2]}"
}
