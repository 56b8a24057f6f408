package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitControllers].
 */
object ControllerFilePartitioner {
    /**
     * Callable as ControllerFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitControllers(vals)
}
