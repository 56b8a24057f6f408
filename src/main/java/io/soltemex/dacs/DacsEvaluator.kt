package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * DACS 정식 평가기
 *
 * 규칙 검증 + 이중 패널 결합.
 *
 * 규칙 YES + 패널 YES → YES
 * 중간 → REVISION
 * 명시적 반대 → NO
 */
class DacsEvaluator(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val aggregator: Aggregator = DefaultAggregator(),
) : Evaluator {

    private val validator = MultiPersonaEvaluator()
    private val panel = DacsPanel(provider, model, aggregator)

    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // 1단계: 규칙 검증
        val ruleResult = validator.evaluate(request)
        // A rule-stage NO returns the rule result as is, so the panel's LLM calls never run.
        if (ruleResult.isNo) return ruleResult // 규칙 실패 → 즉시 종료

        // 2단계: 이중 패널 (규칙 통과 시에만)
        val panelResult = panel.evaluate(request)

        // 규칙 YES + 패널 YES → YES
        // 중간 → REVISION
        // 명시적 반대 → NO
        val consensus = when {
            ruleResult.isYes && panelResult.isYes -> Decision.YES
            ruleResult.isNo -> Decision.NO
            // A rule-stage REVISION outweighs a panel NO, so the request can still be revised.
            panelResult.isNo && ruleResult.consensus == Decision.REVISION -> Decision.REVISION
            panelResult.isNo -> Decision.NO
            else -> Decision.REVISION
        }

        // Risk level and the user-reason flag are not carried over, so they fall back to null and
        // false.
        return DACSResult(
            requestId = request.requestId,
            consensus = consensus,
            reason = if (consensus == ruleResult.consensus) ruleResult.reason else panelResult.reason,
            personaOpinions = ruleResult.personaOpinions + panelResult.personaOpinions,
        )
    }
}
