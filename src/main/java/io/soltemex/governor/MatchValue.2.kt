package io.soltemex.governor

object MatchValue {
    /**
     * As a replace transform, this leaves each match unchanged.
     */
    operator fun invoke(m: MatchResult): String = m.value
}
