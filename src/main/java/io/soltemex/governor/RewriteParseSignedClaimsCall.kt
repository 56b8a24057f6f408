/*
 * Puts capture group 1 into verifyWith(...).build().parseSignedClaims( as the replacement text.
 */
package io.soltemex.governor

object RewriteParseSignedClaimsCall {
    operator fun invoke(m: MatchResult): CharSequence =
        "Jwts.parser().verifyWith(${m.groupValues[1]}).build().parseSignedClaims("
}
