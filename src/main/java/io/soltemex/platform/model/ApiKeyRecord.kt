package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 프로젝트에 묶인 API 키의 저장 정보 (평문 키는 저장하지 않는다; keyPrefix 만 표시용).
 */
@Serializable
data class ApiKeyRecord(
    val id: Long,
    val userId: Long,
    val projectId: Long,
    val keyPrefix: String,
    val label: String? = null,
    val scope: String? = null,
    val createdAt: String? = null,
    val revokedAt: String? = null,
    val expiresAt: String? = null
)
