package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 자격 증명 삭제 결과
 */
@Serializable
data class CredentialDeletedResponse(
    val id: String
)
