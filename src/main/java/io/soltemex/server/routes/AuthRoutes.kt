package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * Auth + Authenticated routes
 *
 * - POST /register, /login (공개) 와 /me, /projects, /api-keys, /users/{userId}/memory,
 *   /projects/{projectId}/memory (인증) — ApiRoutes
 * - /projects/{projectId}/inlets — 프로젝트 inlet 블록 (AuthRoutesBlock, JWT 또는 API Key)
 * - /inlets, /inlets/{id}/sender-mappings — 사용자 소유 inlet 관리 (JWT)
 * - /oauth/... — 외부 서비스 OAuth 연결 (OAuthRoutes)
 */
object AuthRoutes {

    fun installAuthenticated(route: Route) {
        ApiRoutes.configure(route)

        route.route("/projects/{projectId}/inlets") { AuthRoutesBlock(this) }

        route.route("/inlets") { with(AuthenticatedRoutes) { configureInlets() } }
        route.authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            inletSenderMappingsRoutes()
        }

        with(OAuthRoutes) { route.oauthRoutes() }
    }
}
