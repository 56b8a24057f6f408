package io.soltemex.governor

/**
 * Delegates to selectServices; an empty input list is passed through unchanged.
 */
object ServiceDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectServices(sourceFiles)
}
