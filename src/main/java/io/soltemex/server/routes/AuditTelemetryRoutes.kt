package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * Audit Telemetry — 프로젝트 상태, 감사 로그 기반 사용량/통계 (UsageRoutes)
 *
 * GET /projects/{projectId}/manage, /manage/usage, /manage/usage/daily, /manage/stats
 */
object AuditTelemetryRoutes {

    fun register(route: Route) {
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            route("/projects/{projectId}/manage") { with(UsageRoutes) { registerRoutes() } }
        }
    }
}
