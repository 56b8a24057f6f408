/*
 * Exposes CodeGenHelpers.partitionT as a function from source files to a files-and-declarations
 * pair.
 */
package io.soltemex.governor

object ClassListPartitionerT : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(classes: List<SourceFile>) =
        CodeGenHelpers.partitionT(classes)
}
