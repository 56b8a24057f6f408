package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * OAuth 앱 등록 정보 (channel 별: google, microsoft, kakao …).
 */
@Serializable
data class OAuthAppConfig(
    val clientId: String,
    val clientSecret: String = "",
    val redirectUri: String = "",
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * 환경변수로 준 앱 정보 (SOLTEMEX_OAUTH_{CHANNEL}_CLIENT_ID / _CLIENT_SECRET / _REDIRECT_URI).
         * CLIENT_ID 가 없으면 null → 저장된 설정을 쓴다.
         */
        fun forChannel(channel: String): OAuthAppConfig? {
            val prefix = "SOLTEMEX_OAUTH_${channel.uppercase()}_"
            val clientId = System.getenv(prefix + "CLIENT_ID")?.takeIf { it.isNotBlank() } ?: return null
            return OAuthAppConfig(
                clientId = clientId,
                clientSecret = System.getenv(prefix + "CLIENT_SECRET") ?: "",
                redirectUri = System.getenv(prefix + "REDIRECT_URI") ?: "",
                updatedAt = 0L
            )
        }
    }
}
