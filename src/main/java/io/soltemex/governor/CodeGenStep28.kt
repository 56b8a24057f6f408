package io.soltemex.governor

/**
 * Only forwards to selectConfigurationsAndComponents.
 */
object CodeGenStep28 : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectConfigurationsAndComponents(sourceFiles)
}
