package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectDtos, passable wherever such a function is
 * expected.
 */
object DtoDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectDtos(classes)
}
