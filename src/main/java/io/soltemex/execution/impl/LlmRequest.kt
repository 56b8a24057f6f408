package io.soltemex.execution.impl

import io.soltemex.execution.LlmAction
import io.soltemex.governor.LlmMessage

/**
 * LLM 한 번 호출용 요청 데이터.
 *
 * - [action]: 호출의 의도.
 * - [prompt]: 사용자 메시지 텍스트.
 * - [model]: 호출 모델 식별자.
 * - [maxTokens]: 응답 최대 토큰.
 * - [params]: 액션별 부가 파라미터.
 * - [images]: 비전 입력으로 전달할 이미지.
 * - [timeoutMs]: 호출 타임아웃 (null 가능).
 */
data class LlmRequest(
    val action: LlmAction,
    val prompt: String,
    val model: String,
    val maxTokens: Int,
    val params: Map<String, String> = emptyMap(),
    val images: List<LlmImage> = emptyList(),
    val timeoutMs: Long? = null,

    // 시스템 프롬프트 (null 가능).
    val systemPrompt: String? = null,

    // 시스템 프롬프트 중 매 턴 변하는 동적 부분.
    val systemPromptDynamic: String? = null,

    // 시스템 프롬프트의 정적(캐시 가능) 부분.
    val systemPromptCacheable: String? = null,

    // agentic loop 의 최대 턴 수 (null 가능).
    val maxAgentSteps: Int? = null,

    // 함수 호출용 도구 정의 목록.
    val tools: List<ToolDefinition>? = null,

    // tools 명시 시 사용할 tool_choice 값.
    val toolChoice: String? = null,

    // 멀티턴 대화 messages 이력.
    val messages: List<LlmMessage>? = null,

    // 호출별 성능 측정 태그.
    val perfTag: String? = null
)
