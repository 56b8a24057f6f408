package io.soltemex.dacs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * MultiPersonaEvaluator — parallel multi-persona evaluation engine
 *
 * Runs every reviewer persona in parallel and lets the aggregator
 * combine their opinions into the final decision.
 */
class MultiPersonaEvaluator(
    private val personas: List<Reviewer> = defaultPersonas(),
    private val aggregator: Aggregator = DefaultAggregator()
) : Evaluator {

    companion object {
        /**
         * Built once, when the companion is initialised, from the default personas and a
         * DefaultAggregator. defaultEvaluator() always returns this same instance.
         */
        private val DEFAULT = MultiPersonaEvaluator()

        /**
         * Default set of three personas
         */
        fun defaultPersonas(): List<Reviewer> = listOf(
            StructuralReviewer(),
            ComplianceReviewer(),
            OperatorReviewer()
        )

        /**
         * Shared instance built with the defaults
         */
        fun defaultEvaluator(): MultiPersonaEvaluator = DEFAULT
    }

    override suspend fun evaluate(request: DACSRequest): DacsResult {
        // Parallel review by all personas
        val opinions = coroutineScope {
            // awaitAll returns opinions in persona order. If any review throws, coroutineScope
            // cancels the other reviews and the exception reaches the caller, because this
            // evaluator has no fallback.
            personas.map { reviewer ->
                async {
                    reviewer.review(request.spec, request.context)
                }
            }.awaitAll()
        }

        // Aggregate into final decision
        val (decision, summary) = aggregator.aggregate(opinions)

        return DacsResult(
            requestId = request.requestId,
            consensus = decision,
            reason = summary,
            opinions
        )
    }
}
