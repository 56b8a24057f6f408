/*
 * Wraps a match's first group in single quotes and sets the shared flag so the caller knows
 * something changed.
 */
package io.soltemex.governor

import kotlin.jvm.internal.Ref

class UnquotedValueQuoter(private val flag: Ref.BooleanRef) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val inner = m.groupValues[1].trim()
        // Groups that are blank or only commas after trimming, e.g. " , ", stay unchanged.
        return if (inner.matches(Regex("[,]*"))) {
            m.value  // empty args, keep as-is
        } else {
            flag.element = true
            "'${m.groupValues[1]}'"
        }
    }
}
