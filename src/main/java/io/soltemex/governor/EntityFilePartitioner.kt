package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitEntities].
 */
object EntityFilePartitioner {
    /**
     * Callable as EntityFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitEntities(vals)
}
