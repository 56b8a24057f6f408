/*
 * Reports whether a source file's content contains the text SignatureAlgorithm anywhere.
 */
package io.soltemex.governor

object MentionsSignatureAlgorithm {
    operator fun invoke(file: SourceFile): Boolean =
        file.content.contains("SignatureAlgorithm")
}
