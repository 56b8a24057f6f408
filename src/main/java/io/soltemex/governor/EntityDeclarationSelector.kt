package io.soltemex.governor

/**
 * Returns the pair unchanged from selectEntities; nothing is filtered or merged here.
 */
object EntityDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectEntities(sourceFiles)
}
