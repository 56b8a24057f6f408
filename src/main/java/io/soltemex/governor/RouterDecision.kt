package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import kotlinx.serialization.json.JsonObject

/**
 * RouterDecision - Router의 판단 결과
 */
sealed class RouterDecision {

    /**
     * 실행 계속
     *
     * @param reasoning 판단 이유
     * @param knowledgeContext LLM 응답 등 추가 컨텍스트
     */
    data class ContinueExecution(
        val reasoning: String,
        val knowledgeContext: String? = null
    ) : RouterDecision()

    /**
     * 위험한 작업 → 승인 필요
     *
     * @param description 작업 설명
     */
    data class NeedsConfirmation(
        val description: String,
        val blueprint: Blueprint
    ) : RouterDecision()

    /**
     * 오래 걸리는 작업
     */
    data class LongRunning(
        val routerMessage: String,
        val userMessage: String
    ) : RouterDecision()

    /**
     * 워크플로우 삭제
     *
     * @param workflowRef 삭제할 워크플로우 이름
     */
    data class WorkflowDelete(
        val workflowRef: String
    ) : RouterDecision()

    /**
     * 워크플로우 스케줄링
     *
     * @param refName 스케줄 표시 이름
     * @param cronOrUserMessage cron 표현식 또는 원본 자연어
     */
    data class WorkflowSchedule(
        val refName: String,
        val cronOrUserMessage: String
    ) : RouterDecision()

    /**
     * HAZARD 감지 → 확인 요청
     *
     * @param toolName 원래 도구 이름
     * @param toolInput 원래 도구 파라미터
     * @param hazardLevel HAZARD 레벨
     * @param guard 매칭된 가드 이름
     * @param reason 위험 유형
     * @param actionType 액션 유형
     * @param command execute_file: 파일 경로
     * @param mailTo send_mail: 수신자
     * @param mailSubject send_mail: 제목
     * @param mailBody send_mail: 본문
     * @param mailAttachment send_mail: 첨부 파일 경로
     * @param pluginId plugin_agent 플러그인 ID
     * @param pluginAction plugin_agent 액션
     * @param pluginParams plugin_agent 파라미터
     * @param operationType shell_code 작업 유형
     * @param estimatedImpact shell_code 예상 영향
     */
    data class HazardConfirm(
        val toolName: String,
        val toolInput: JsonObject,
        val hazardLevel: String,
        val guard: String,
        val reason: String,
        // 액션 컨텍스트
        val actionType: String? = null,
        val command: String? = null,
        val mailTo: String? = null,
        val mailSubject: String? = null,
        val mailBody: String? = null,
        val mailAttachment: String? = null,
        // plugin_agent 전용
        val pluginId: String? = null,
        val pluginAction: String? = null,
        val pluginParams: Map<String, String>? = null,
        // shell_code 전용
        val operationType: String? = null,
        val estimatedImpact: String? = null
    ) : RouterDecision()
}
