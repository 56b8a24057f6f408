package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitRepositories].
 */
object RepositoryFilePartitioner {
    /**
     * Callable as RepositoryFilePartitioner(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitRepositories(vals)
}
