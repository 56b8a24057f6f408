package io.soltemex.server.service

/**
 * Resolved LLM Configuration
 *
 * 결정된 LLM 설정을 담는 데이터 클래스.
 *
 * @param source 설정 출처
 * @param provider 선택된 provider
 * @param baseUrl 선택된 base URL
 * @param apiKey 선택된 API Key
 * @param governorModel Governor에 사용할 모델
 * @param riskModel Generator(risk)에 사용할 모델
 * @param embeddingModel Embedding에 사용할 모델
 */
data class ResolvedLlmConfig(
    val source: String,
    val provider: String?,
    val baseUrl: String?,
    val apiKey: String,
    val governorModel: String?,
    val riskModel: String?,
    val embeddingModel: String?
)
