package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 시스템(서버) LLM 설정. [applyToAll] 이면 사용자 설정보다 우선한다.
 */
@Serializable
data class SystemLlmConfig(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    /** ApiKeyCipher 로 암호화한 API 키 */
    val llmApiKeyEnc: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val applyToAll: Boolean = false,
    val updatedAt: String? = null
)
