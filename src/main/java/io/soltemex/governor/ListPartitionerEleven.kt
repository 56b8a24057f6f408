/*
 * Invoking this object forwards the unchanged list to splitEleven and returns its result.
 */
package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitEleven].
 */
object ListPartitionerEleven {
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitEleven(vals)
}
