/*
 * Adapts CodeGenHelpers.selectRepositories to the list-to-pair function type, so the singleton
 * itself serves as the function.
 */
package io.soltemex.governor

object RepositoryDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectRepositories(sourceFiles)
}
