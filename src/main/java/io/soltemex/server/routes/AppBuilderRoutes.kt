package io.soltemex.server.routes

import io.ktor.server.routing.Route

/**
 * App Builder — SoltemexApp UI 가 쓰는 라이브러리와 앱 템플릿
 *
 * GET /wiiivapp/lib/{name}, /wiiivapp/templates, /wiiivapp/templates/{name} (인증 없음)
 */
object AppBuilderRoutes {

    fun registerRoutes(route: Route) {
        route.soltemexAppRoutes()
    }
}
