package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * LLM 연결 시험 요청 — 생략한 필드는 환경 설정과 기본 모델을 쓴다.
 */
@Serializable
data class LlmTestRequest(
    val provider: String? = null,
    val model: String? = null,
    val apiKey: String? = null,
    val baseUrl: String? = null
)
