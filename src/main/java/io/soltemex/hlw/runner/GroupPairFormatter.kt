package io.soltemex.hlw.runner

/** Joins the first two capture groups with a space */
internal object GroupPairFormatter : (MatchResult) -> CharSequence {
    /**
     * The regex needs at least two groups; an unmatched optional group yields "".
     */
    override fun invoke(it: MatchResult): CharSequence = "${it.groupValues[1]} ${it.groupValues[2]}"
}
