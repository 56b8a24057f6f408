package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitBuildFiles].
 */
object BuildFilePartitioner {
    /**
     * Callable as BuildFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitBuildFiles(vals)
}
