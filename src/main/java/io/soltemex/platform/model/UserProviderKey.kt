package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 사용자가 provider 별로 등록한 API 키.
 */
@Serializable
data class UserProviderKey(
    val userId: Long,
    val provider: String,
    /** ApiKeyCipher 로 암호화한 API 키 */
    val apiKeyEnc: String? = null,
    val baseUrl: String? = null,
    /** 이 provider 로 쓸 모델 (provider-model 이 쓰고 switch-provider·연결 목록이 읽는다) */
    val governorModel: String? = null,
    val updatedAt: String? = null
)
