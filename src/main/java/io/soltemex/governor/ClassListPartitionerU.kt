package io.soltemex.governor

/**
 * Function object wrapping CodeGenHelpers.selectObjects, passable wherever such a function is
 * expected.
 */
object ClassListPartitionerU : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.selectObjects(classes)
}
