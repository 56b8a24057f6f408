/*
 * Rewrites a signWith call so that its trimmed key argument becomes an HMAC key built from its
 * bytes.
 */
package io.soltemex.governor

internal object RewriteSignWith : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence =
        ".signWith(Keys.hmacShaKeyFor(${match.groupValues[1].trim()}.toByteArray()))"
}
