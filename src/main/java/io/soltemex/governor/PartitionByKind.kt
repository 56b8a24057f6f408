/*
 * Delegates to GeneratedCodeFixer.splitByKind, turning a list of source files into a pair of a
 * source-file list and a declaration list.
 */
package io.soltemex.governor

import io.soltemex.governor.GeneratedCodeFixer.Declaration
import io.soltemex.governor.CodeGenHelpers.SourceFile

internal object PartitionByKind : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(files: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        GeneratedCodeFixer.splitByKind(files)
}
