/*
 * Drains a session's event channel and turns each event into a named SSE frame whose data line is
 * JSON. It writes that frame to the client writer and sends a data-only copy to an optional
 * buffered writer. Structured events are encoded through DTO serializers, while text events are
 * escaped by hand into small JSON objects. Writes happen under the mutex, so frames don't
 * interleave with other code holding it. Any exception cancels the job, and the buffered writer is
 * closed on every exit.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.session.ChatResponse
import io.soltemex.server.dto.session.ProgressEventDto
import io.soltemex.server.dto.session.StepDetailDto
import io.soltemex.server.dto.session.StepEventDto
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.session.SessionEvent
import io.soltemex.server.session.SessionEventStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.BufferedWriter
import java.io.Writer

/**
 * ═══════════════════════════════════════════════════════════════
 * eventChannel 소비 → SSE + bufferedWriter 출력
 * ═══════════════════════════════════════════════════════════════
 */
internal class WriterJob(
    private val eventStream: SessionEventStream,
    private val mutex: Mutex,
    private val job: Job,
    private val bufferedWriter: BufferedWriter?,
    private val writer: Writer,
) {
    /**
     * Returns once the channel is closed and drained, or after an exception has cancelled the job.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            // Iterating the channel suspends while it is empty and consumes each event once. A
            // failed write anywhere in the loop lands in the catch below.
            for (event in eventStream.eventChannel) {
                // Each branch yields the SSE event name paired with the JSON text for its data
                // line.
                val (eventName, data) = when (event) {
                    is SessionEvent.Progress -> "progress" to
                            ChatStreamRoutes.json.encodeToString(
                                ProgressEventDto.serializer(),
                                ProgressEventDto(event.phase, event.detail, event.stepIndex, event.totalSteps)
                            )
                    is SessionEvent.Step -> {
                        // A null step detail stays null in the DTO rather than becoming an empty
                        // object.
                        val detailDto = event.event.detail?.let { d ->
                            StepDetailDto(
                                d.url, d.method, d.statusCode, d.responseBody, d.error,
                                d.actionType, d.input, d.output, d.thought, d.exitCode,
                            )
                        }
                        // The enum-typed source and status are sent as their name strings.
                        val stepDto = StepEventDto(
                            stepId = event.event.stepId,
                            source = event.event.source.name,
                            title = event.event.title,
                            status = event.event.status.name,
                            summary = event.event.summary,
                            stepIndex = event.event.stepIndex,
                            totalSteps = event.event.totalSteps,
                            durationMs = event.event.durationMs,
                            nodeType = event.event.nodeType,
                            detail = detailDto,
                        )
                        "step" to ChatStreamRoutes.json.encodeToString(
                            StepEventDto.serializer(), stepDto
                        )
                    }
                    is SessionEvent.Response -> {
                        // message goes through translateReply before it is serialized.
                        val chatDto = ChatResponse(
                            action = event.action,
                            message = ServiceRegistry.governor.translateReply(event.message),
                            sessionId = event.sessionId,
                            askingFor = event.askingFor,
                            confirmationSummary = event.confirmationSummary,
                            blueprintId = event.blueprintId,
                            executionSuccess = event.executionSuccess,
                            executionStepCount = event.executionStepCount,
                            error = event.error,
                            nextAction = event.nextAction,
                            isFinal = event.isFinal,
                            executionSummary = event.executionSummary,
                            formCard = event.formCard,
                            hlwExecution = event.hlwExecution,
                            taskId = event.taskId,
                            connectionPrompt = event.connectionPrompt,
                        )
                        "response" to ChatStreamRoutes.json.encodeToString(
                            ChatResponse.serializer(), chatDto
                        )
                    }
                    is SessionEvent.Error -> {
                        // Backslashes are doubled first, so the backslashes added later for quotes
                        // and newlines are not doubled again, and carriage returns are dropped.
                        // For example, a"b, a newline, then c becomes a\"b\nc, with a literal
                        // backslash-n.
                        val escapedMessage = event.message
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "")
                        "error" to "{\"message\":\"$escapedMessage\"}"
                    }
                    is SessionEvent.Token -> {
                        // Uses the same escaping as error messages, applied to each streamed
                        // token.
                        val escaped = event.text
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "")
                        "token" to "{\"text\":\"$escaped\"}"
                    }
                    is SessionEvent.Done ->
                        "done" to "{}"
                    is SessionEvent.Suggestions -> {
                        // Each suggestion is quoted and joined with commas, and an empty list
                        // gives {"suggestions":[]}.
                        val jsonSuggestions = event.suggestions.joinToString(",") { quote(it) }
                        "suggestions" to "{\"suggestions\":[$jsonSuggestions]}"
                    }
                    is SessionEvent.OutputStream -> {
                        // Output chunks are escaped the same way as tokens before they go into the
                        // chunk field.
                        val escapedChunk = event.chunk
                            .replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "")
                        // The stream name is inserted into the JSON as it stands.
                        val escapedStream = event.stream
                        "output-stream" to "{\"chunk\":\"$escapedChunk\",\"stream\":\"$escapedStream\"}"
                    }
                }

                // The frame and its buffered copy are written during one lock hold, so a heartbeat
                // or another holder of the mutex can't land between them.
                mutex.withLock {
                    // The blank line ends the SSE event, and the flush pushes it to the client at
                    // once. The buffered copy gets only the data line.
                    writer.write("event: $eventName\ndata: $data\n\n")
                    writer.flush()
                    // bufferedWriter에도 기록 (실패는 무시)
                    try { bufferedWriter?.write("data: $data\n"); bufferedWriter?.flush() } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {
            // 예외 발생 시 Job 전체 취소
            job.cancel()
        } finally {
            // bufferedWriter 닫기
            try { bufferedWriter?.close() } catch (_: Exception) {}
        }
    }
}
