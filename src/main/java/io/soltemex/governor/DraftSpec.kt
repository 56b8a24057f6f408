package io.soltemex.governor

import kotlinx.serialization.json.JsonObject

/**
 * Draft 스펙 — Governor가 만든 초안
 *
 * 답변(Answer), 대화(Chat), 블루프린트(BlueprintSpecDraft), 운영(OperationDraft),
 * 단일 파일 변경(SingleFileChangeDraft) 중 하나이며, TaskSlot에서는 슬롯 채우기 상태
 * (작업 유형, 대상 경로, 슬롯 값)를 함께 담는다.
 */
sealed class DraftSpec {
    /** 작업 유형 (정해지기 전에는 null) */
    var taskType: TaskType? = null

    /** 작업 대상 경로 */
    var targetPath: String? = null

    /** 실행에 필요한 슬롯 이름 */
    val requiredSlots: MutableSet<String> = mutableSetOf()

    /** 채워진 슬롯 값 */
    val filledSlots: MutableMap<String, String> = mutableMapOf()

    /** 사용자 의도 요약 (Answer/Chat은 null) */
    open val intent: String? get() = null

    /** 대상 경로가 정해지고 필수 슬롯이 모두 채워졌는지 */
    val isComplete: Boolean get() = targetPath != null && filledSlots.keys.containsAll(requiredSlots)

    /** 실행 전 확인이 필요한 작업인지 — 실행 작업이거나 삭제/이동/명령 운영 */
    val isRisky: Boolean
        get() = taskType == TaskType.EXECUTE ||
            (this is OperationDraft && operationType in setOf(OperationType.FILE_DELETE, OperationType.FILE_MOVE, OperationType.COMMAND)) ||
            (this is SingleFileChangeDraft && operation == ChangeOperation.DELETE)

    /** 답변 */
    data class Answer(
        val answer: String,
        val followUp: String? = null,
        val metadata: Map<String, Any> = emptyMap()
    ) : DraftSpec()

    /** 대화 응답 */
    data class Chat(
        val summary: String,
        val metadata: Map<String, Any> = emptyMap()
    ) : DraftSpec()

    /** 실행 엔진이 받을 블루프린트 초안 */
    data class BlueprintSpecDraft(
        val intentSummary: String,
        val targetHints: TargetHints,
        val jsonBlueprint: JsonObject,
        val placeholders: List<String> = emptyList()
    ) : DraftSpec() {
        override val intent: String get() = intentSummary
    }

    /** 파일/명령 운영 작업 초안 */
    data class OperationDraft(
        val operationType: OperationType,
        val intentSummary: String,
        val params: Map<String, String> = emptyMap()
    ) : DraftSpec() {
        override val intent: String get() = intentSummary
    }

    /** 단일 파일 변경 초안 */
    data class SingleFileChangeDraft(
        val path: String,
        val operation: ChangeOperation,
        val intentSummary: String
    ) : DraftSpec() {
        override val intent: String get() = intentSummary
    }

    companion object {
        /** 새 작업의 빈 초안 — 유형과 슬롯은 대화로 채운다 */
        fun create(): DraftSpec = OperationDraft(OperationType.CUSTOM, "")
    }
}
