package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * System State — 라이선스 상태, 시스템 설정, 사용자 관리, OAuth 앱 설정
 *
 * - /license                              — LicenseRoutes (자체 인증 블록)
 * - /system/oauth-app/{provider}          — OAuthAppRoutes (자체 인증 블록, admin)
 * - /system/codex, /system/frontend-base-url — CodexRoutes, FrontendBaseUrlRoutes (자체 인증 블록)
 * - GET/PUT /system/settings              — 시스템 설정 (admin)
 * - GET /system/users                     — 사용자 목록 (admin)
 * - PUT /system/users/{userId}/permissions — 사용자 권한 수정 (admin)
 * - PUT /system/users/{userId}/password    — 사용자 비밀번호 재설정 (admin)
 */
object SystemStateRoutes {
    fun registerRoutes(route: Route) {
        route.licenseRoutes()
        OAuthAppRoutes.registerRoutes(route)
        route.codexRoutes()
        route.frontendBaseUrlRoutes()
        route.route("/system") {
            authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
                get("/settings") { with(GetSystemSettingsRoute()) { handle() } }
                put("/settings") { with(UpdateSystemSettingsRoute()) { handle() } }
                get("/users") { with(ListUsersRoute()) { handle() } }
                put("/users/{userId}/permissions") { with(UpdateUserPermissionsRoute()) { handle() } }
                put("/users/{userId}/password") { with(ResetPasswordRoute()) { handle() } }
            }
        }
    }
}
