package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectInterfaces, passable wherever such a function is
 * expected.
 */
object InterfaceDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectInterfaces(classes)
}
