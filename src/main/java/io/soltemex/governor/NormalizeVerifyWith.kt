/*
 * Rewrites a matched key expression into a built JJWT parser that verifies with an HMAC key.
 */
package io.soltemex.governor

internal object NormalizeVerifyWith : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val key = match.groupValues[1].trim()
        // A key that already contains Keys.hmacShaKeyFor is used as it is, and any other key is
        // wrapped from its bytes.
        return if ("Keys.hmacShaKeyFor" in key) "Jwts.parser().verifyWith($key).build()"
        else "Jwts.parser().verifyWith(Keys.hmacShaKeyFor($key.toByteArray())).build()"
    }
}
