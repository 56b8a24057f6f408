/*
 * Rejects every request with decision NO and the reason given at construction, carrying over only
 * the request's id.
 */
package io.soltemex.dacs

/**
 * RejectingEvaluator
 *
 * 모든 요청을 거부하는 평가기.
 */
class RejectingEvaluator(
    private val reason: String = "Auto-rejected"
) : Evaluator {
    override suspend fun evaluate(request: DACSRequest): DacsResult {
        return DacsResult(
            requestId = request.requestId,
            consensus = Decision.NO,
            reason = reason
        )
    }
}
