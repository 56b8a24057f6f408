/*
 * Rebuilds a matched call as one string argument holding a literal placeholder.
 */
package io.soltemex.governor

object ProcedureCallRewriter : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val method = m.value.substringBefore("(")
        // Groups a, b, c on run(...) give run("a\${b}c"); the name is text before the first
        // parenthesis.
        return "$method(\"${m.groupValues[1]}\\\${${m.groupValues[2]}}${m.groupValues[3]}\")"
    }
}
