package io.soltemex.governor

internal object MatchValue : (MatchResult) -> String {
    /**
     * Returns the whole matched text rather than any capture group.
     * As a replace transform, this leaves each match unchanged.
     */
    override fun invoke(match: MatchResult): String = match.value
}
