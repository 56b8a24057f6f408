package io.soltemex.server.session

import io.soltemex.governor.StepEvent
import io.soltemex.server.dto.session.ConnectionPromptDto
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto

/**
 * SessionEventStream 이 SSE 로 내보내는 이벤트 (WriterJob 이 SSE 프레임으로 직렬화).
 */
sealed class SessionEvent {
    /** 진행 단계 (progress) */
    data class Progress(val phase: String, val detail: String?, val stepIndex: Int?, val totalSteps: Int?) : SessionEvent()

    /** 실행 단계 결과 (step) */
    data class Step(val event: StepEvent) : SessionEvent()

    /** 응답 (response) */
    data class Response(
        val action: String,
        val message: String,
        val sessionId: String,
        val isFinal: Boolean,
        val askingFor: String? = null,
        val confirmationSummary: String? = null,
        val blueprintId: String? = null,
        val executionSuccess: Boolean? = null,
        val executionStepCount: Int? = null,
        val error: String? = null,
        val errorDetail: String? = null,
        val executionSummary: ExecutionSummaryDto? = null,
        val formCard: FormCardDto? = null,
        val hlwExecution: HlwExecutionSummaryDto? = null,
        val taskId: String? = null,
        val connectionPrompt: ConnectionPromptDto? = null,
        val nextAction: String? = null
    ) : SessionEvent()

    /** 오류 (error) */
    data class Error(val message: String) : SessionEvent()

    /** 완료 + 제안 라벨 (done) */
    data class Done(val options: List<String>) : SessionEvent()

    /** 텍스트 토큰 (token) */
    data class Token(val text: String) : SessionEvent()

    /** 후속 제안 (suggestions) */
    data class Suggestions(val suggestions: List<String>) : SessionEvent()

    /** 출력 스트리밍 (output) */
    data class OutputStream(val chunk: String, val stream: String) : SessionEvent()
}
