package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * OAuth 앱 설정 — clientSecret 은 설정된 경우 "***" 로 가린다.
 */
@Serializable
data class OAuthAppConfigResponse(
    val provider: String,
    val clientId: String,
    val clientSecret: String,
    val redirectUri: String,
    val updatedAt: Long
)
