package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Inlet 수신 — 외부 채널이 inlet 으로 보내는 요청
 *
 * - /inlet/{channelType}/{inletId}/callback, /request — InletWebhookRoutes (인증 없음, inletId 로 listener 조회)
 */
object WebSocketInletRoutes {
    fun registerRoutes(route: Route) {
        route.registerInletWebhookRoutes()
    }
}
