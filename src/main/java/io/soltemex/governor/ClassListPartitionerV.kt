package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectEnums, passable wherever such a function is
 * expected.
 */
object ClassListPartitionerV : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectEnums(classes)
}
