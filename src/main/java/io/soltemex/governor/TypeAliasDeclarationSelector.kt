package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectTypeAliases, passable wherever such a function is
 * expected.
 */
object TypeAliasDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectTypeAliases(classes)
}
