/*
 * Rebuilds an assignment from groups one to three and ends the chain with exactly one .build()
 * call.
 */
package io.soltemex.governor

internal object RewriteBuildChain : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val p = match.groupValues[1]
        val b = match.groupValues[2].trimEnd()
        val s = match.groupValues[3]
        // For example, a chain of "parser()" becomes "parser().build()", while "x.build()" is kept
        // as it is.
        val chain = if (b.endsWith(".build()")) b else "$b.build()"
        return "$p = $chain$s"
    }
}
