package io.soltemex.execution.impl

/**
 * LLM 한 번 호출의 응답.
 *
 * - [content]: 응답 텍스트
 * - [finishReason]: 표준 종료 코드 ("stop", "length", "tool_use", "content_filter" …)
 * - [usage]: 토큰 / 비용 사용량
 * - [toolUseBlocks]: 모델이 요청한 tool 호출
 */
data class LlmResponse(
    val content: String,
    val finishReason: String = "stop",
    val usage: LlmUsage = LlmUsage.ZERO,
    val toolUseBlocks: List<ToolUseBlock> = emptyList()
) {
    fun hasToolUse(): Boolean = toolUseBlocks.isNotEmpty()
}
