package io.soltemex.server.routes

/**
 * OAuth /authorize → /callback 사이의 대기 한도.
 */
object OAuthCallbackConfig {
    /** 이보다 오래된 PendingAuth 는 정리된다 (10분) */
    const val CALLBACK_TIMEOUT_MS = 10 * 60 * 1000L
}
