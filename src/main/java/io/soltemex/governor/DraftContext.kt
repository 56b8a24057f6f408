package io.soltemex.governor

import io.soltemex.execution.impl.LlmProvider

/**
 * Draft 생성에 필요한 세션 정보
 *
 * @property llmProvider 블루프린트/계획 Draft에 쓰는 LLM
 * @property systemPrompt LLM 호출의 시스템 프롬프트
 * @property preferredTypes 사용자가 원하는 Draft 종류 (앞의 것이 우선)
 * @property workingDir 상대 경로를 판단할 작업 폴더
 */
data class DraftContext(
    val llmProvider: LlmProvider,
    val systemPrompt: String? = null,
    val preferredTypes: List<DraftType> = emptyList(),
    val workingDir: String? = null
)
