package io.soltemex.dacs

/**
 * Aggregator - 최종 판정기
 */
interface Aggregator {
    /**
     * Reduces all persona opinions to one decision plus a message.
     */
    fun aggregate(opinions: List<PersonaOpinion>): Pair<Decision, String>
}
