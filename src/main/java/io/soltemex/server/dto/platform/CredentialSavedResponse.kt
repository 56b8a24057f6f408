package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 자격 증명 저장 결과 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class CredentialSavedResponse(
    val id: String,
    val serviceType: String,
    val serviceName: String,
    val owner: String
)
