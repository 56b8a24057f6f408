package io.soltemex.governor

/**
 * Callable as CodeGenStep29(files) because it implements the function type's invoke.
 */
object CodeGenStep29 : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectRoleless(sourceFiles)
}
