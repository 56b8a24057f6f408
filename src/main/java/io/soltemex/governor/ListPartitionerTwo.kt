package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitJava].
 */
object ListPartitionerTwo {
    /**
     * Callable as ListPartitionerTwo(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitJava(vals)
}
