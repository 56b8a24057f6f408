/*
 * Wraps CodeGenHelpers.selectConfigurationsAndComponents as a singleton function value, so callers
 * can pass it wherever a source-file-to-pair function is expected.
 */
package io.soltemex.governor

/**
 * Only forwards to selectConfigurationsAndComponents.
 */
object ConfigOrComponentDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectConfigurationsAndComponents(sourceFiles)
}
