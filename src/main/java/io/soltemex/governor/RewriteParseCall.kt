/*
 * Puts capture group 1 into verifyWith(...).build().parse as the replacement text.
 */
package io.soltemex.governor

object RewriteParseCall {
    operator fun invoke(m: MatchResult): CharSequence =
        "Jwts.parser().verifyWith(${m.groupValues[1]}).build().parse"
}
