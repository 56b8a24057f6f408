package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectEnums, passable wherever such a function is
 * expected.
 */
object EnumDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectEnums(classes)
}
