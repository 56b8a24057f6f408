package io.soltemex.governor

/** Drops the SignatureAlgorithm import and the algorithm argument of `.signWith(...)`. */
object RemoveSignatureAlgorithmImport {
    /**
     * The import is removed only with its newline; `[^,]+` takes one argument, so keys containing
     * commas are skipped.
     */
    operator fun invoke(content: String): String =
        content
            .replace(Regex("""\bimport\s+io\.jsonwebtoken\.SignatureAlgorithm\s*\n"""), "")
            .replace(Regex("""\.signWith\(([^,]+),\s*SignatureAlgorithm\.\w+\)""")) { m ->
                ".signWith(${m.groupValues[1]})"
            }
}
