/*
 * Returns capture group 1 of a match, so the pattern needs at least one group.
 */
package io.soltemex.governor

object FirstGroup {
    operator fun invoke(result: MatchResult): String = result.groupValues[1]
}
