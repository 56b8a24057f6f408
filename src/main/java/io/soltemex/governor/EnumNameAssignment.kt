/*
 * Replaces a match with an assignment storing the enum field's name.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal class EnumNameAssignment(private val fieldName: String) {
    fun toAssignment(m: MatchResult): CharSequence = "$fieldName = this.$fieldName.name"
}
