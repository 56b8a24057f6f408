package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitConfigFiles].
 */
object ConfigFilePartitioner {
    /**
     * Callable as ConfigFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitConfigFiles(vals)
}
