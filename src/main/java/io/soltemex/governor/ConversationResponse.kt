/*
 * Holds one conversational reply: the action taken, its message and session, plus optional
 * payloads such as a draft spec, DACS result, blueprint, execution results, error text, form card
 * and connection prompt. withAutoFormCard adds a form card only when none is set, by passing
 * action, askingFor, draftSpec and sessionLanguage to FormCards.createActionCard.
 */
package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintResult
import io.soltemex.dacs.DacsResult
import io.soltemex.hlw.runner.HlwExecutionResult

/** 대화 응답 */
data class ConversationResponse(
    val action: ActionType,
    val message: String,
    val sessionId: String,
    val draftSpec: DraftSpec? = null,
    val askingFor: String? = null,
    val confirmationSummary: String? = null,
    val dacsResult: DacsResult? = null,
    val blueprint: Blueprint? = null,
    val executionResult: BlueprintResult? = null,
    val error: String? = null,
    val nextAction: ExecutionStatus? = null,
    val formCard: FormCard? = null,
    /** HLW 실행 결과 */
    val hlwExecution: HlwExecutionResult? = null,
    /** 서비스 연결 안내 */
    val connectionPrompt: ConnectionPrompt? = null,
    val sessionLanguage: String? = null  // 세션 언어
) {
    /**
     * FormCard가 없을 때 자동 생성
     *
     * 각 응답의 action과 askingFor를 기반으로 적절한 FormCard를 생성합니다.
     */
    fun withAutoFormCard(): ConversationResponse {
        // A card that is already set always wins, so calling this again on its own result returns
        // the same instance unchanged.
        if (formCard != null) return this

        println("[FORMCARD] withAutoFormCard: action=$action, askingFor=$askingFor")

        val generatedCard = FormCards.createActionCard(action, askingFor, draftSpec, sessionLanguage)

        if (generatedCard != null) {
            println("[FORMCARD] ✓ FormCard generated: ${generatedCard.title} (${generatedCard.fields.size} fields, layout=${generatedCard.layout})")
        } else {
            println("[FORMCARD] ✗ No matching pattern for askingFor='$askingFor'")
        }

        // copy keeps every other field as it was; when no pattern matched, the original response
        // is returned without a form card.
        return if (generatedCard != null) {
            copy(formCard = generatedCard)
        } else {
            this
        }
    }
}
