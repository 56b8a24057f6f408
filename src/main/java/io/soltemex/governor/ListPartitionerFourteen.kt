/*
 * Calling the object hands the list, unchanged, to splitFourteen and returns its result.
 */
package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitFourteen].
 */
object ListPartitionerFourteen {
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitFourteen(vals)
}
