/*
 * Prefixes a line with four spaces, indenting it by one level.
 */
package io.soltemex.governor

internal object IndentLine : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "    $line"
}
