/*
 * Calling the object hands the list, unchanged, to mapDeclarations and returns its result.
 */
package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.mapDeclarations].
 */
object ResultListMapper {
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.mapDeclarations(vals)
}
