package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * API Probe 라우트 (/probe)
 *
 * - POST /probe         — 사용 제한 검사 후 대상 API 호출 (ProbeRouteHandler, JWT 또는 API Key)
 * - GET  /probe/catalog — Knowledge 기반 API 카탈로그 (AuthenticatedCatalogRoutes)
 * - ApiProbe 의 /probe 등록은 그 뒤에 붙어, 같은 경로에서는 앞의 인증 라우트가 먼저 선택된다.
 */
object ProbeRoutes {
    fun registerProbeRoute(route: Route) {
        route.route("/probe") {
            authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
                post { ProbeRouteHandler().runProbe(this, it) }
            }
            AuthenticatedCatalogRoutes()
        }
        with(ApiProbe) { route.registerProbeRoute() }
    }
}
