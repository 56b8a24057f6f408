package io.soltemex.governor

/**
 * Callable as RolelessDeclarationSelector(files) because it implements the function type's invoke.
 */
object RolelessDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.selectRoleless(sourceFiles)
}
