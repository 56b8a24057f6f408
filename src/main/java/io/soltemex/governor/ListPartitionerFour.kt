package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitBuildFiles].
 */
object ListPartitionerFour {
    /**
     * Callable as ListPartitionerFour(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitBuildFiles(vals)
}
