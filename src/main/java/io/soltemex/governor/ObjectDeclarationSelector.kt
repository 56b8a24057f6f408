package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectObjects, passable wherever such a function is
 * expected.
 */
object ObjectDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectObjects(classes)
}
