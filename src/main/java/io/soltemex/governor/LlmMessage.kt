package io.soltemex.governor

import io.soltemex.execution.impl.ToolUseBlock

/**
 * LLM 멀티턴 대화의 메시지 1건.
 *
 * - [role]: "system" / "user" / "assistant" / "tool_result" ([Role] 상수)
 * - [toolUseBlocks]: assistant 가 요청한 tool 호출들
 * - [toolResultId] / [toolResultContent] / [toolResultIsError]: tool_result 메시지의 결과
 * - [toolCallId]: tool_result 가 응답하는 tool 호출 id
 */
data class LlmMessage(
    val role: String,
    val content: String = "",
    val toolUseBlocks: List<ToolUseBlock>? = null,
    val toolCallId: String? = null,
    val toolResultId: String? = null,
    val toolResultContent: String? = null,
    val toolResultIsError: Boolean = false
) {
    /** 역할 이름 (provider 가 자기 API 의 역할명으로 바꾼다). */
    object Role {
        const val SYSTEM = "system"
        const val USER = "user"
        const val ASSISTANT = "assistant"
        const val TOOL_RESULT = "tool_result"
    }
}
