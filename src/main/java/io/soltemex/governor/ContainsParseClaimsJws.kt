/*
 * Reports whether a source file's content contains the text parseClaimsJws anywhere.
 */
package io.soltemex.governor

object ContainsParseClaimsJws {
    operator fun invoke(file: SourceFile): Boolean =
        file.content.contains("parseClaimsJws")
}
