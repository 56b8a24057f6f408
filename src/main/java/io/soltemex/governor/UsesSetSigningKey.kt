/*
 * True when both substrings appear anywhere in the file, even in separate statements.
 */
package io.soltemex.governor

object UsesSetSigningKey {
    operator fun invoke(file: SourceFile): Boolean =
        file.content.contains("Jwts.parser()") && file.content.contains(".setSigningKey(")
}
