/*
 * Applies the regex rewrites first, then plain text swaps, in one pass over the content. For
 * example, Jwts.parser().setSigningKey(key).parseSignedClaims(token).body becomes
 * Jwts.parser().verifyWith(key).build().parseSignedClaims(token).payload.
 */
package io.soltemex.governor

/** Rewrites `Jwts.parser().setSigningKey(key)` chains to `verifyWith(key).build()` and `.body` to `.payload`. */
object MigrateSetSigningKey {
    /**
     * The key is captured with [^)]+, so setSigningKey(getKey()) matches neither regex and is left
     * unchanged.
     */
    operator fun invoke(content: String): String = content
        .replace(Regex("""Jwts\.parser\(\)\.setSigningKey\(([^)]+)\)\.parseSignedClaims\(""")) { m ->
            "Jwts.parser().verifyWith(${m.groupValues[1]}).build().parseSignedClaims("
        }
        .replace(Regex("""Jwts\.parser\(\)\.setSigningKey\(([^)]+)\)\.parse""")) { m ->
            "Jwts.parser().verifyWith(${m.groupValues[1]}).build().parse"
        }
        .replace(".parseSignedClaims(token).body", ".parseSignedClaims(token).payload")
        .replace(".body.subject", ".payload.subject")
        .replace(".body[\"role\"]", ".payload[\"role\"]")
        .replace(".body.get(", ".payload.get(")
}
