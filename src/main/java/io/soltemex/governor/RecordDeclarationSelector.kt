package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectRecords, passable wherever such a function is
 * expected.
 */
object RecordDeclarationSelector : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectRecords(classes)
}
