package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * API 키 발급 요청
 */
@Serializable
data class CreateApiKeyRequest(
    val label: String? = null,
    val expiresAt: String? = null
)
