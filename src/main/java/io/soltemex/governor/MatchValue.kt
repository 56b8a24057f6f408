package io.soltemex.governor

internal object MatchValue : (MatchResult) -> String {
    /**
     * Returns the whole matched text rather than any capture group.
     */
    override fun invoke(match: MatchResult): String = match.value
}
