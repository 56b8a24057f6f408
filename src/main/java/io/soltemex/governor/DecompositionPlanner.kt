package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest

/**
 * 분해 계획기 — LLM에게 요청을 번호 목록으로 나누게 하고 각 줄을 한 단계로 읽는다
 *
 * 번호/글머리표를 떼고 빈 줄은 버린다. 단계가 하나도 안 나오면 요청 전체를 한 단계로 본다.
 */
class DecompositionPlanner(
    private val provider: LlmProvider,
    private val maxSteps: Int = 10
) : Planner {

    private val markerRegex = Regex("""^\s*(\d+[.)]|[-*•]|step\s*\d+[:.]?)\s*""", RegexOption.IGNORE_CASE)

    override suspend fun plan(userMessage: String, intent: ResolvedIntent): List<String> {
        val response = provider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = "${intent.action} ${intent.path ?: intent.target} (${intent.complexity})\n$userMessage",
                model = provider.defaultModel,
                maxTokens = 1024
            )
        )
        val steps = response.content.lines()
            .map { it.replace(markerRegex, "").trim() }
            .filter { it.isNotEmpty() }
            .take(maxSteps)
        return steps.ifEmpty { listOf(userMessage.trim()) }
    }
}
