/*
 * Reports whether a source file's content contains the text jakarta.annotation.Value anywhere.
 */
package io.soltemex.governor

object MentionsJakartaValue {
    operator fun invoke(file: SourceFile): Boolean =
        file.content.contains("jakarta.annotation.Value")
}
