/*
 * Exposes CodeGenHelpers.selectControllers as a singleton function object; invoking it returns
 * that helper's pair unchanged.
 */
package io.soltemex.governor

object ControllerDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectControllers(sourceFiles)
}
