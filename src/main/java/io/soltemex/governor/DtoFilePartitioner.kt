package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitDtos].
 */
object DtoFilePartitioner {
    /**
     * Callable as DtoFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitDtos(vals)
}
