/*
 * Bridges a running pipeline and a streaming client in both directions. Progress callbacks and the
 * emit methods each wrap their input in a SessionEvent and push it onto one shared buffered
 * channel, which a consumer drains and close() ends. In the other direction, provide() takes at
 * most one queued user message per call and labels it with a rule-based intent. pendingQueue must
 * be assigned before provide() can return anything; while it is null, every call yields null.
 */
package io.soltemex.server.session

import io.soltemex.governor.ChangeAction
import io.soltemex.governor.EventListener
import io.soltemex.governor.PendingIntervention
import io.soltemex.governor.PendingMessage
import io.soltemex.governor.ProgressEvent
import io.soltemex.governor.StepEvent
import io.soltemex.governor.ValueProvider
import io.soltemex.server.dto.session.ConnectionPromptDto
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.channels.Channel

/**
 * SessionEventStream — 실행 중 SSE 이벤트 브릿지
 *
 * Governor 파이프라인 실행 중 ProgressEvent/StepEvent를 SSE 클라이언트로 전달하고,
 * 사용자의 중간 메시지를 PendingQueue에서 읽어오는 분류 레이어.
 */
class SessionEventStream : ValueProvider, EventListener {

    /**
     * Every send in this class uses trySend and ignores the result, so events sent while the
     * buffer is full or after close() are dropped instead of blocking the pipeline.
     */
    val eventChannel = Channel<SessionEvent>(Channel.BUFFERED)

    /** 사용자 중간 메시지 큐 — provide()에서 poll */
    var pendingQueue: ConcurrentLinkedQueue<PendingMessage>? = null

    // ═══════════════════════════════════════════════════════════════
    // EventListener — 진행 이벤트 수신
    // ═══════════════════════════════════════════════════════════════

    override fun onEvent(event: ProgressEvent) {
        // Only the phase's name string is forwarded, along with the step position, so the client
        // never receives the phase object itself.
        eventChannel.trySend(
            SessionEvent.Progress(
                phase = event.phase.name,
                detail = event.detail,
                stepIndex = event.stepIndex,
                totalSteps = event.totalSteps
            )
        )
    }

    /** SessionEvent.Response 전송 (isFinal이면 로그 출력) */
    fun emitResponse(
        action: String, message: String, sessionId: String, isFinal: Boolean,
        askingFor: String? = null, confirmationSummary: String? = null,
        blueprintId: String? = null, executionSuccess: Boolean? = null, executionStepCount: Int? = null,
        error: String? = null, errorDetail: String? = null,
        executionSummary: ExecutionSummaryDto? = null, formCard: FormCardDto? = null,
        hlwExecution: HlwExecutionSummaryDto? = null, taskId: String? = null,
        connectionPrompt: ConnectionPromptDto? = null, nextAction: String? = null
    ) {
        if (isFinal) {
            // Logging happens only for final responses. Newlines are escaped so the preview stays
            // on one log line, and the preview is capped at 300 characters, while msgLen reports
            // the full message length.
            println("[SSE-RESPONSE] action=$action isFinal=$isFinal msgLen=${message.length} preview=${message.replace("\n", "\\n").take(300)} connPrompt=${connectionPrompt != null}")
            connectionPrompt?.let {
                println("[SSE-RESPONSE] connectionPrompt: services=${it.services} category=${it.category}")
            }
        }
        // Every optional field defaults to null and is passed through unchanged, so callers set
        // only the fields that apply to the action.
        eventChannel.trySend(
            SessionEvent.Response(
                action = action, message = message, sessionId = sessionId, isFinal = isFinal,
                askingFor = askingFor, confirmationSummary = confirmationSummary,
                blueprintId = blueprintId, executionSuccess = executionSuccess,
                executionStepCount = executionStepCount, error = error, errorDetail = errorDetail,
                executionSummary = executionSummary, formCard = formCard,
                hlwExecution = hlwExecution, taskId = taskId, connectionPrompt = connectionPrompt,
                nextAction = nextAction
            )
        )
    }

    /** StepEvent 전송 */
    fun emitResult(event: StepEvent) {
        eventChannel.trySend(SessionEvent.Step(event))
    }

    /** error 이벤트 전송 */
    fun emitMessage(message: String) {
        eventChannel.trySend(SessionEvent.Error(message))
    }

    /** done 이벤트 + 제안 라벨 전송 */
    fun emitOptions(options: List<String> = emptyList()) {
        eventChannel.trySend(SessionEvent.Done(options))
    }

    /** 텍스트를 토큰 이벤트로 전송 */
    fun emitNotice(text: String) {
        eventChannel.trySend(SessionEvent.Token(text))
    }

    /** 후속 제안 전송 (suggestions 이벤트) */
    fun emitSuggestions(suggestions: List<String>) {
        eventChannel.trySend(SessionEvent.Suggestions(suggestions))
    }

    /** 출력 텍스트 스트리밍 (output 이벤트) */
    fun emitKeyValue(chunk: String, stream: String) {
        eventChannel.trySend(SessionEvent.OutputStream(chunk, stream))
    }

    /** 채널 닫기 */
    fun close() {
        // After closing, later trySend calls fail silently, and a consumer iterating the channel
        // stops once the already buffered events are drained.
        eventChannel.close()
    }

    // ═══════════════════════════════════════════════════════════════
    // ValueProvider — 실행 중 사용자 입력 수신
    // ═══════════════════════════════════════════════════════════════

    override fun provide(): PendingIntervention? {
        // poll does not block. It returns null when the queue is empty, so several queued messages
        // need several calls.
        val pending = pendingQueue?.poll() ?: return null
        val action = classifyIntent(pending.message)
        return PendingIntervention(message = pending.message, type = action)
    }

    /**
     * 규칙 기반 사용자 메시지 의도 분류
     */
    private fun classifyIntent(text: String): ChangeAction {
        // Normalising first lets input like " STOP " match the exact word list.
        val trimmed = text.trim().lowercase()
        // Checks run in order, and the abort test needs an exact whole-text match. For example,
        // "stop?" becomes STATUS_QUERY and "please stop" becomes MODIFY.
        return when {
            // ABORT
            trimmed in listOf("중지", "중단", "그만", "멈춰", "stop", "abort", "cancel") -> ChangeAction.ABORT
            // STATUS_QUERY
            trimmed.endsWith("?") -> ChangeAction.STATUS_QUERY
            // The first keyword must appear together with at least one of the other three, all as
            // substrings. Anything else falls through to MODIFY, including an empty or
            // whitespace-only message.
            trimmed.contains("지금") && (trimmed.contains("뭐") || trimmed.contains("어디") || trimmed.contains("얼마")) -> ChangeAction.STATUS_QUERY
            // MODIFY (fallback — 자연어 수정 지시)
            else -> ChangeAction.MODIFY
        }
    }
}
