/*
 * Exposes CodeGenHelpers.findDuplicateDeclarations as a singleton function object that takes the
 * source file list directly.
 */
package io.soltemex.governor

object DuplicateDeclarationFinder : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.findDuplicateDeclarations(sourceFiles)
}
