package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * API 키 목록
 */
@Serializable
data class ApiKeyListResponse(
    val keys: List<ApiKeyResponse>,
    val total: Int
)
