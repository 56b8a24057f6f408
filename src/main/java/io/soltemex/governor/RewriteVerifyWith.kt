/*
 * Wraps a plain verifyWith key argument in an HMAC key built from its bytes, and sets the shared
 * flag so the caller can see that a change was made.
 */
package io.soltemex.governor

import kotlin.jvm.internal.Ref

internal class RewriteVerifyWith(
    private val knownNames: Set<String>,
    private val flag: Ref.BooleanRef
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val key = match.groupValues[1].trim()
        // A key that contains a call or is listed in knownNames keeps the original match text
        // unchanged.
        return when {
            "(" in key -> match.value
            key in knownNames -> match.value
            else -> {
                // Records that a plain key was wrapped
                flag.element = true
                ".verifyWith(Keys.hmacShaKeyFor($key.toByteArray()))"
            }
        }
    }
}
