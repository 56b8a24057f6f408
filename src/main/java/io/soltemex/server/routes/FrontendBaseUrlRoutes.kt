/*
 * Serves reading, replacing and clearing of one stored frontend base URL under
 * /system/frontend-base-url, each behind JWT authentication plus an admin role check inside the
 * handler. Every handler answers non-admins with 403 before it touches ServiceRegistry.metaStore.
 * PUT validates and normalizes the value before saving it, and GET reports an absent value as an
 * empty string.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.FrontendBaseUrlRequest
import io.soltemex.server.dto.platform.FrontendBaseUrlResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Frontend Base URL 설정 라우트 — admin 전용 (auth-jwt FirstSuccessful)
 *
 * GET    /system/frontend-base-url — 현재 설정 조회 (없으면 빈 string)
 * PUT    /system/frontend-base-url — 갱신 (http:// 또는 https:// 필수, 끝의 '/' 제거)
 * DELETE /system/frontend-base-url — 초기화
 */
fun Route.frontendBaseUrlRoutes() {

    route("/system/frontend-base-url") {

        // Authentication only proves who the caller is; the admin role is checked separately in
        // each handler below.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            get {
                // The principal is asserted non-null because these handlers run only inside the
                // authenticate block; access needs the literal role string "admin".
                val principal = call.authentication.principal<UserPrincipal>()!!
                if ("admin" !in principal.roles) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@get
                }
                // A missing setting is reported as "", which PUT itself can never store because it
                // only saves values starting with a scheme.
                val current = ServiceRegistry.metaStore.loadFrontendBaseUrl() ?: ""
                call.respond(ApiResponse.success(FrontendBaseUrlResponse(url = current)))
            }

            put {
                val principal = call.authentication.principal<UserPrincipal>()!!
                if ("admin" !in principal.roles) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@put
                }
                val req = call.receive<FrontendBaseUrlRequest>()
                // Blankness is tested on the raw input, so "///" passes here, trims to "", and is
                // then rejected by the scheme check.
                if (req.url.isBlank()) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_URL", "url required")))
                    return@put
                }
                val trimmed = req.url.trimEnd('/')
                if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiResponse.error(ApiError("INVALID_URL_SCHEME", "url must start with http:// or https://"))
                    )
                    return@put
                }
                ServiceRegistry.metaStore.saveFrontendBaseUrl(trimmed)
                // The caller gets back the normalized form without trailing slashes, not the raw
                // input.
                call.respond(ApiResponse.success(FrontendBaseUrlResponse(url = trimmed)))
            }

            delete {
                val principal = call.authentication.principal<UserPrincipal>()!!
                if ("admin" !in principal.roles) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@delete
                }
                // There is no check that a value exists first, so the reply is the same whether or
                // not one was set.
                ServiceRegistry.metaStore.deleteFrontendBaseUrl()
                call.respond(ApiResponse.success(mapOf("deleted" to true)))
            }
        }
    }
}
