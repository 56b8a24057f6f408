package io.soltemex.governor

/** Rewrites `.parseClaimsJws(` to `.parseSignedClaims(` and `.body` claim access to `.payload`. */
object MigrateClaimsAccess {
    /**
     * Only `.body` followed by subject, a role index or get( is rewritten; a bare `.body` stays.
     */
    operator fun invoke(content: String): String =
        content
            .replace(".parseClaimsJws(", ".parseSignedClaims(")
            .replace(".body.subject", ".payload.subject")
            .replace(".body[\"role\"]", ".payload[\"role\"]")
            .replace(".body.get(", ".payload.get(")
}
