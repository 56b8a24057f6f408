package io.soltemex.governor

/** Rewrites old jjwt parser and claims calls to the newer API. */
object MigrateJwtApiCalls {
    /**
     * Order matters: parseClaimsJws is renamed first so the token-body rule also catches old
     * calls; only an argument literally named token matches.
     */
    operator fun invoke(content: String): String =
        content
            .replace("Jwts.parserBuilder().setSigningKey(", "Jwts.parser().verifyWith(")
            .replace(".parseClaimsJws(", ".parseSignedClaims(")
            .replace(".parseSignedClaims(token).body", ".parseSignedClaims(token).payload")
            .replace(".body.subject", ".payload.subject")
            .replace(".body[\"role\"]", ".payload[\"role\"]")
            .replace(".body.get(", ".payload.get(")
}
