package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.mapDeclarations].
 */
object FileDeclarationsMapper {
    /**
     * Callable as FileDeclarationsMapper(files); the list is passed through as given.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.mapDeclarations(vals)
}
