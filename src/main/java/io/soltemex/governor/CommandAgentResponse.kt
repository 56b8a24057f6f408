package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.execution.impl.OpenAIProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Builds and executes a Command Agent request while a progress job reports on it.
 * OpenAI tool calls in the response are converted to internal markers.
 */
class CommandAgentResponse(
    private val providerRef: Ref.ObjectRef<LlmProvider>,
    private val governor: ConversationalGovernor,
    private val record: ExecutionRecord,
    private val attempt: Int,
    private val modelRef: Ref.ObjectRef<String?>,
    private val userText: String,
    private val images: List<LlmImage>,
    private val systemPrompt: String?,
    private val toolChoice: String?,
    private val timeoutMs: Long,
    private val progressText: String,
    private val extraOne: String,
    private val extraTwo: String
) {
    /**
     * The progress job runs in the caller's scope and is cancelled on both the success and the
     * failure path, so it never outlives this call.
     */
    suspend fun runSuspend(scope: CoroutineScope): LlmResponse {
        val progressJob = scope.launch {
            runProgress(timeoutMs, governor, attempt, progressText, extraOne, record, extraTwo)
        }
        try {
            // Computed once and passed to fixToolUse, so markers are converted only when OpenAI
            // tools were offered.
            val isOpenAi = providerRef.element is OpenAIProvider
            val openAiTools = if (isOpenAi) {
                // The flag passed is true only when isFromAudio() returns true.
                governor.listTools(record.context().isFromAudio() == true)
            } else null

            // PROJECT_INIT tasks always count as coding; otherwise a task is coding when a project
            // path is found. If the lookup fails, the task is treated as non-coding.
            val isCodingTask = if (record.task().taskType == TaskType.PROJECT_INIT) {
                true
            } else {
                try { governor.findProjectPath(record.sessionId()) != null } catch (e: Exception) { false }
            }

            // Web search is heavy only when explicitly asked for and the request spans several
            // topics: two or more commas, a conjunction, or three or more requested items.
            val lowerProgress = progressText.lowercase()
            val webSearchHeavy = if (WEB_KEYWORDS.any { lowerProgress.contains(it) }) {
                val commaCount = progressText.count { it == ',' }
                val hasTopicSeparatorStrong = lowerProgress.contains(" and ") ||
                                              lowerProgress.contains(" 그리고 ") ||  // Korean conjunction
                                              lowerProgress.contains(" 및 ")          // Korean conjunction 2
                // Only the first match counts, so "compare 5 topics" gives 5 and is heavy, while
                // "2 items" gives 2 and is not.
                val itemCountRegex = Regex("(\\d+)\\s*(개|categor|건|item|항목|topic)", RegexOption.IGNORE_CASE)
                val targetItemCount = itemCountRegex.find(lowerProgress)
                    ?.groupValues?.get(1)?.toIntOrNull() ?: 0
                // For example, "a, b, c" has two commas and counts as heavy without any
                // conjunction.
                commaCount >= 2 || hasTopicSeparatorStrong || targetItemCount >= 3
            } else {
                false
            }

            // Coding and heavy web search each raise the step budget above the base of 40; the
            // combination gets the most.
            val maxAgentSteps = when {
                isCodingTask && webSearchHeavy -> 70   // coding + heavy web search
                isCodingTask                   -> 50   // coding only
                webSearchHeavy                 -> 60   // heavy web search
                else                           -> 40
            }
            // Logged only on the first attempt so retries do not repeat the line.
            if (attempt == 1) println("[CMD-AGENT] dynamic maxAgentSteps=$maxAgentSteps " +
                "(isCodingTask=$isCodingTask, webSearchHeavy=$webSearchHeavy, taskType=${record.task().taskType})")

            // Command Agent token limit
            val response = providerRef.element.call(
                LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = userText,
                    systemPrompt = governor.buildSystemPrompt(record = null, provider = providerRef.element),
                    maxTokens = 8000,
                    images = images,
                    systemPromptDynamic = systemPrompt,
                    model = modelRef.element ?: providerRef.element.defaultModel,
                    toolChoice = toolChoice ?: if (openAiTools != null) "auto" else null,
                    maxAgentSteps = maxAgentSteps,
                    tools = openAiTools,
                    perfTag = "CMD_AGENT_T$attempt"
                )
            )

            // If this conversion throws, the catch below still cancels the progress job.
            val fixedResponse = fixToolUse(response, isOpenAi)
            progressJob.cancel()

            return fixedResponse
        } catch (e: Throwable) {
            // Catching Throwable also covers cancellation, which is rethrown once the progress job
            // is stopped.
            progressJob.cancel(); throw e
        }
    }

    /**
     * Non-OpenAI responses, and responses without tool use, are returned unchanged.
     */
    private fun fixToolUse(response: LlmResponse, isOpenAi: Boolean): LlmResponse {
        var fixedResponse: LlmResponse = response

        // OpenAI: convert structured tool_calls to internal markers
        if (isOpenAi && fixedResponse.hasToolUse()) {
            val markerText = governor.convertOpenAiToolCallsToMarkers(fixedResponse.toolUseBlocks)
            println("[OPENAI-TOOL→MARKER] ${fixedResponse.toolUseBlocks.size} tool_calls converted: ${markerText.take(120)}")
            // Markers replace blank or null content; otherwise they follow it after a blank line.
            val newContent = if (fixedResponse.content.isNullOrBlank()) markerText
            else "${fixedResponse.content}\n\n$markerText"
            fixedResponse = fixedResponse.copy(content = newContent)
        }
        return fixedResponse
    }

    companion object {
        /**
         * Keywords that indicate an explicit web search request.
         * Lowercase for matching against the lowercased progressText.
         */
        private val WEB_KEYWORDS = listOf("web search", "websearch", "웹 검색", "웹검색",
                                           "search the web", "search online")
    }
}

/**
 * 응답을 기다리는 동안 5초마다 진행 이벤트를 보낸다 (취소되거나 제한 시간이 지나면 끝).
 */
private suspend fun runProgress(
    timeoutMs: Long,
    governor: ConversationalGovernor,
    attempt: Int,
    progressText: String,
    phase: String,
    record: ExecutionRecord,
    model: String
) {
    val session = governor.getSession(record.sessionId()) ?: return
    val started = System.currentTimeMillis()
    while (true) {
        kotlinx.coroutines.delay(5_000)
        val elapsed = System.currentTimeMillis() - started
        if (elapsed > timeoutMs) break
        governor.emitEvent(session, BuildEventType.LLM_THINKING,
            ConversationalGovernor.buildProgressText(governor, phase, attempt - 1, elapsed, progressText, model, session))
    }
}
