package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 자격 증명 메타데이터 (비밀 값 없음)
 */
@Serializable
data class CredentialResponse(
    val id: String,
    val type: String,
    val name: String,
    val createdAt: Long,
    val status: String? = null,
    val expiresAt: Long? = null,
    val updatedAt: Long? = null,
    val lastUsedAt: Long? = null,
    val projectId: Long? = null,
    val ownerId: Long? = null
)
