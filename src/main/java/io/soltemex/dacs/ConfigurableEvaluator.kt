/*
 * Answers every request with the stored decision and message, copying only the request's id;
 * configure changes both for later evaluations.
 */
package io.soltemex.dacs

/**
 * ConfigurableEvaluator
 *
 * 설정 가능한 동적 평가기.
 */
class ConfigurableEvaluator(
    private var decision: Decision = Decision.YES,
    private var message: String = "Configured result"
) : Evaluator {

    /**
     * Both values are replaced, and evaluations that start afterwards use the new pair.
     */
    fun configure(decision: Decision, message: String) {
        this.decision = decision
        this.message = message
    }

    override suspend fun evaluate(request: DACSRequest): DacsResult {
        return DacsResult(
            requestId = request.requestId,
            consensus = decision,
            reason = message
        )
    }
}
