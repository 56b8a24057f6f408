/*
 * Reports whether a source file's content contains the text parserBuilder anywhere.
 */
package io.soltemex.governor

object MentionsParserBuilder {
    operator fun invoke(file: SourceFile): Boolean =
        file.content.contains("parserBuilder")
}
