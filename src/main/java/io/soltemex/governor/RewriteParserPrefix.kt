/*
 * Replaces any match with the opening of a parseSignedClaims call on a parser keyed from the bytes
 * of the given expression.
 */
package io.soltemex.governor

internal class RewriteParserPrefix(private val keyExpression: String) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return "Jwts.parser().verifyWith(Keys.hmacShaKeyFor($keyExpression.toByteArray())).build().parseSignedClaims("
    }
}
