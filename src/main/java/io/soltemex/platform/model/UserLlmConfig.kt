package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 사용자 LLM 설정. [activeSource] 는 사용자가 고른 LLM 출처.
 */
@Serializable
data class UserLlmConfig(
    val userId: Long,
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    /** ApiKeyCipher 로 암호화한 API 키 */
    val llmApiKeyEnc: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val defaultModel: String? = null,
    val activeSource: String? = null,
    val updatedAt: String? = null
)
