package io.soltemex.dacs

/**
 * AutoApproveEvaluator
 *
 * 모든 요청을 자동 승인하는 평가기. 개발용.
 */
class AutoApproveEvaluator : Evaluator {
    override suspend fun evaluate(request: DACSRequest): DacsResult {
        // Returns YES for any request, reading nothing but its requestId.
        return DacsResult(
            requestId = request.requestId,
            consensus = Decision.YES,
            reason = "Auto-approved (DEV ONLY)"
        )
    }
}
