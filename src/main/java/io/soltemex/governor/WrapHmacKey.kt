/*
 * Replaces a match with a built JJWT parser that verifies with an HMAC key made from the trimmed
 * first group.
 */
package io.soltemex.governor

internal object WrapHmacKey : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val key = match.groupValues[1].trim()
        return "Jwts.parser().verifyWith(Keys.hmacShaKeyFor($key.toByteArray())).build()"
    }
}
