/*
 * Asks each persona for an opinion on the request's spec and context, then lets the aggregator
 * turn those opinions into one decision and reason. With adversaryOnly set, only the adversary is
 * asked.
 */
package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * DACS 이중 패널
 *
 * 검증 찬반 독립 시선.
 */
class DacsPanel(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val aggregator: Aggregator = DefaultAggregator(),
    private val adversaryOnly: Boolean = false
) : Evaluator {

    /**
     * Built once per panel, so every evaluate call reuses these instances.
     */
    private val personas: List<Reviewer> = if (adversaryOnly) {
        listOf(
            AdversaryPersona(provider, model)
        )
    } else {
        listOf(
            ArchitectPersona(provider, model),
            ReviewerPersona(provider, model),
            AdversaryPersona(provider, model)
        )
    }

    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // Opinions are gathered one at a time, in list order.
        val opinions = personas.map { reviewer ->
            reviewer.review(request.spec, request.context)
        }

        val (consensus, reason) = aggregator.aggregate(opinions)

        // riskLevel and requiresUserReason keep their default values.
        return DACSResult(
            requestId = request.requestId,
            consensus = consensus,
            reason = reason,
            personaOpinions = opinions
        )
    }

    companion object {
        fun create(
            provider: LlmProvider,
            model: String? = null,
            aggregator: Aggregator = DefaultAggregator(),
            adversaryOnly: Boolean = false
        ): DacsPanel = DacsPanel(provider, model, aggregator, adversaryOnly)
    }
}
