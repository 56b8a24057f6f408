package io.soltemex.dacs

/**
 * Risk-Tiered DACS Evaluator
 *
 * Routes DACSRequests to different evaluators based on
 * the risk level of the request.
 *
 *   INFO     → auto-YES, no evaluation
 *   CAUTION  → base evaluator (default: MultiPersonaEvaluator)
 *   WARNING  → warning evaluator if provided, else base evaluator
 *   CRITICAL → critical evaluator, else warning evaluator, else base evaluator
 *
 * The result always carries the request's risk level; CRITICAL results
 * are additionally marked as requiring a user reason.
 */
class RiskTieredEvaluator(
    private val baseEvaluator: MultiPersonaEvaluator = MultiPersonaEvaluator(),
    private val warningEvaluator: Evaluator? = null,
    private val criticalEvaluator: Evaluator? = null
) : Evaluator {

    override suspend fun evaluate(request: DACSRequest): DacsResult {
        val risk = request.riskLevel

        // The when has no else branch, so adding a RiskLevel value will not compile until it is
        // routed here.
        return when (risk) {
            RiskLevel.INFO -> {
                // No evaluator runs here, so even a rejecting base evaluator cannot turn an INFO
                // request into NO.
                DacsResult(
                    requestId = request.requestId,
                    consensus = Decision.YES,
                    reason = "INFO-level: read-only operation — no DACS evaluation needed",
                    riskLevel = risk
                )
            }

            RiskLevel.CAUTION -> {
                // Base evaluator
                val result = baseEvaluator.evaluate(request)
                // Overwrites whatever riskLevel the evaluator returned, so the result always
                // reports the request's level.
                result.copy(riskLevel = risk)
            }

            RiskLevel.WARNING -> {
                // Use warning evaluator if available, else base evaluator
                val evaluator = warningEvaluator ?: baseEvaluator
                val result = evaluator.evaluate(request)
                result.copy(riskLevel = risk)
            }

            RiskLevel.CRITICAL -> {
                // Critical evaluator, falling back to warning, then base evaluator
                val evaluator = criticalEvaluator ?: warningEvaluator ?: baseEvaluator
                val result = evaluator.evaluate(request)
                // Forces requiresUserReason to true, whatever the chosen evaluator set.
                result.copy(riskLevel = risk, requiresUserReason = true)
            }
        }
    }

    companion object {
        /**
         * Same as the no-arg constructor: no warning or critical evaluator, so every non-INFO
         * level uses the base evaluator.
         */
        fun createDefault(): RiskTieredEvaluator {
            return RiskTieredEvaluator()
        }
    }
}
