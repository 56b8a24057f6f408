/*
 * Forwards the source files to CodeGenHelpers.applyStep24 and returns its source-file and
 * declaration lists.
 */
package io.soltemex.governor

object CodeGenStep24 : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.applyStep24(sourceFiles)
}
