package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectClasses, passable wherever such a function is
 * expected.
 */
object ClassDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectClasses(classes)
}
