package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * Pro Desktop Edition — 데스크톱 앱이 클라우드 서비스로 보내는 요청의 프록시
 *
 * - /cloud/{path...} — CloudProxyRoutes
 */
object ProDesktopRoutes {
    fun registerRoutes(route: Route) {
        with(CloudProxyRoutes) { route.registerRoutes() }
    }
}
