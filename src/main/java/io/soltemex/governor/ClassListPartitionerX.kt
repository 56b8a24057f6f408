package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectTypeAliases, passable wherever such a function is
 * expected.
 */
object ClassListPartitionerX : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectTypeAliases(classes)
}
