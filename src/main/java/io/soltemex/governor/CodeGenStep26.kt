/*
 * Adapts CodeGenHelpers.applyStep26 to the shared list-to-pair function type as a callable object.
 */
package io.soltemex.governor

object CodeGenStep26 : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.applyStep26(sourceFiles)
}
