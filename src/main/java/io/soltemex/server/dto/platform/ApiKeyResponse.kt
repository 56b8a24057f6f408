package io.soltemex.server.dto.platform

import io.soltemex.platform.model.ApiKeyRecord
import kotlinx.serialization.Serializable

/**
 * API 키 정보. 키 원문(key)은 발급 응답에서 한 번만 실리고, 목록에서는 null 이다.
 */
@Serializable
data class ApiKeyResponse(
    val id: Long,
    val label: String? = null,
    val keyPrefix: String,
    val key: String? = null,
    val scope: String? = null,
    val createdAt: String? = null,
    val revokedAt: String? = null
)

/** 저장된 키 기록을 응답 DTO 로 변환 — plainKey 는 발급 직후에만 넘긴다. */
fun ApiKeyRecord.toApiKeyResponse(plainKey: String? = null): ApiKeyResponse = ApiKeyResponse(
    id = id,
    label = label,
    keyPrefix = keyPrefix,
    key = plainKey,
    scope = scope,
    createdAt = createdAt,
    revokedAt = revokedAt
)
