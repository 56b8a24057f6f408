package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitFrontendViews].
 */
object FrontendViewFilePartitioner {
    /**
     * Callable as FrontendViewFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitFrontendViews(vals)
}
