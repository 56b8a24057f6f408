/*
 * Builds @Value("a\${b}c") from groups a, b, c, escaping the dollar sign.
 */
package io.soltemex.governor

object ValuePlaceholderRewriter : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return "@Value(\"${m.groupValues[1]}\\\${${m.groupValues[2]}}${m.groupValues[3]}\")"
    }
}
