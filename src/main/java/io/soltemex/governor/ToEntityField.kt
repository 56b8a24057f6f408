/*
 * Builds an EntityField from a match's first two capture groups.
 */
package io.soltemex.governor

internal object ToEntityField : (MatchResult) -> EntityField {
    override fun invoke(match: MatchResult): EntityField =
        EntityField(match.groupValues[1], match.groupValues[2])
}
