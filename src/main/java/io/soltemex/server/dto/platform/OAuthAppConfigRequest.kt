package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * OAuth 앱 설정 요청 — clientSecret 이 비어 있으면 저장된 값을 유지한다.
 */
@Serializable
data class OAuthAppConfigRequest(
    val clientId: String = "",
    val clientSecret: String = "",
    val redirectUri: String = ""
)
