/*
 * Exposes CodeGenHelpers.findRepositoriesOfUnknownEntities as a singleton function value; invoke
 * returns the helper's pair with no further processing.
 */
package io.soltemex.governor

object UnknownEntityRepositoryFinder : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.findRepositoriesOfUnknownEntities(sourceFiles)
}
