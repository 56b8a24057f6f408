/*
 * Gives CodeFixer.splitKotlin a callable object form, passing the source-file list through
 * unchanged.
 */
package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile

/**
 * Delegates to [CodeFixer.splitKotlin].
 */
object KotlinFilePartitioner {
    /**
     * Invoking KotlinFilePartitioner(files) returns whatever CodeFixer.splitKotlin returns for
     * that list.
     */
    operator fun invoke(vals: List<SourceFile>) = CodeFixer.splitKotlin(vals)
}
