package io.soltemex.dacs

/**
 * DefaultAggregator — 기본 최종 판정기
 *
 * - REJECT가 하나라도 있으면 NO
 * - 모두 APPROVE면 YES
 * - 그 외 (ABSTAIN 포함, 의견 없음) REVISION
 */
class DefaultAggregator : Aggregator {

    override fun aggregate(opinions: List<PersonaOpinion>): Pair<Decision, String> {
        val rejects = opinions.filter { it.vote == Vote.REJECT }
        if (rejects.isNotEmpty()) {
            return Decision.NO to "Rejected by ${rejects.joinToString(", ") { it.persona.name }}: " +
                rejects.joinToString("; ") { it.summary }
        }
        // An empty panel is not an approval.
        if (opinions.isNotEmpty() && opinions.all { it.vote == Vote.APPROVE }) {
            return Decision.YES to "Approved by all ${opinions.size} reviewer(s)"
        }
        val abstains = opinions.filter { it.vote == Vote.ABSTAIN }
        return Decision.REVISION to if (abstains.isEmpty()) "No reviewer opinion" else
            "Review needed (${abstains.joinToString(", ") { it.persona.name }}): " +
                abstains.flatMap { it.concerns.ifEmpty { listOf(it.summary) } }.joinToString("; ")
    }
}
