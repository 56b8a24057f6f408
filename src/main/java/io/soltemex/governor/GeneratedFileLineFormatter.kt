/*
 * Turns a generated source file into one indented summary line that holds its file name and its
 * line count.
 */
package io.soltemex.governor

object GeneratedFileLineFormatter :
    (CodeGenHelpers.SourceFile) -> CharSequence {
    override fun invoke(file: CodeGenHelpers.SourceFile): CharSequence {
        return formatFileEntry(file)
    }

    private fun formatFileEntry(file: CodeGenHelpers.SourceFile): CharSequence {
        val fileName = file.path.substringAfterLast("/")
        // Counts newlines plus one, so "a\nb" gives 2 and empty content gives 1.
        val lines = file.content.count { it == '\n' } + 1
        return "   \u2705 $fileName (${lines}\uC904)"
    }
}
