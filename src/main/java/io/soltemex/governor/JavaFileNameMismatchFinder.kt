/*
 * Adapts CodeGenHelpers.findJavaFileNameMismatches to the list-to-pair function type, so it can be
 * passed as a value.
 */
package io.soltemex.governor

object JavaFileNameMismatchFinder : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.findJavaFileNameMismatches(sourceFiles)
}
