/*
 * Registers the authenticated routes for listing LLM sources, discovering models and switching a
 * user's active source. The switch handler runs its checks in a fixed order: store availability,
 * numeric user id, system-wide enforcement, request body, then source validity. After those checks
 * it writes the user's config. Each failing check sets an HTTP status, responds with an
 * ApiResponse error and returns before any write happens.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SwitchSourceRequest
import io.soltemex.server.dto.platform.SwitchSourceResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

/**
 * AuthSourceRoutes — LLM 소스 선택 엔드포인트
 */
object AuthSourceRoutes {

    fun Route.configureAuth() {
        // Requests may authenticate with either JWT or API key. With FirstSuccessful, one
        // succeeding provider is enough for the routes below to run.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            // ========== LLM 소스 탐색 ==========

            /**
             * 사용 가능한 LLM 소스 목록
             */
            route("/sources") { getLlmSources() }

            /**
             * LLM 서비스 + 모델 탐색
             */
            get("/discover", LlmModelDiscoverHandler())

            // ========== 소스 전환 ==========

            /**
             * 사용자의 활성 LLM 소스 전환
             *
             * - source = "PERSONAL" | "SYSTEM" | "BRIDGE" | "CODEX" | null(해제)
             * - 권한 가드: 시스템 LLM 설정이 applyToAll=TRUE 이고, llmProvider 가
             *   OLLAMA/CLAUDE_CODE/CLAUDE_BRIDGE/CODEX 이거나 API 키가 설정되어 있으면 전환을 차단한다 (403).
             */
            post("/switch") {
                // The non-null assertion assumes the auth providers above yield a UserPrincipal.
                // Any other principal type makes this line throw.
                val principal = call.principal<UserPrincipal>()!!
                val store = ServiceRegistry.platformStore ?: run {
                    call.response.status(HttpStatusCode.ServiceUnavailable)
                    call.respond(ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                    return@post
                }
                // The principal carries the id as a string. For example, "42" becomes 42L, while
                // "abc" gets a 400 response.
                val userId = principal.userId.toLongOrNull() ?: run {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error(ApiError("INVALID_USER", "User ID not numeric")))
                    return@post
                }

                // 시스템 LLM 강제 적용 중이면 전환 불가
                val systemConfig = store.getSystemLlmConfig()
                val weakProviders = setOf("OLLAMA", "CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX")
                // The provider is uppercased before the set lookup, so "ollama" locks. A provider
                // outside the set also locks when the encrypted key is non-blank. A null
                // systemConfig makes both operands false.
                val providerLocked = systemConfig?.llmProvider?.uppercase() in weakProviders ||
                    !systemConfig?.llmApiKeyEnc.isNullOrBlank()
                // Both parts must hold. When applyToAll is not true, switching is allowed whatever
                // the provider or key.
                if (systemConfig?.applyToAll == true && providerLocked) {
                    // A header of "ko-KR" selects the Korean message. A missing or other header
                    // gives English.
                    val isKorean = call.request.headers["Accept-Language"]?.startsWith("ko") == true
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(
                        ApiResponse.error(
                            ApiError(
                                code = "FORCED_SYSTEM",
                                message = if (isKorean) "관리자가 시스템 LLM을 강제 적용 중입니다. 전환할 수 없습니다."
                                          else "The system LLM is enforced by the administrator. Switching is not allowed."
                            )
                        )
                    )
                    return@post
                }

                // An absent body throws here instead of producing a response in this handler.
                val body = call.receiveNullable<SwitchSourceRequest>()
                    ?: throw CannotTransformContentToTypeException(typeOf<SwitchSourceRequest>())

                // source 값 검증 (null = 해제 OK)
                val allowed = setOf("PERSONAL", "SYSTEM", "BRIDGE", "CODEX")
                // Input is case-insensitive, so "bridge" is stored as "BRIDGE". A null source
                // passes validation and clears the active source.
                val normalized = body.source?.uppercase()
                if (normalized != null && normalized !in allowed) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.error(
                            ApiError(
                                code = "INVALID_SOURCE",
                                message = "source는 PERSONAL, SYSTEM, BRIDGE, CODEX 중 하나여야 합니다."
                            )
                        )
                    )
                    return@post
                }

                // A user with no stored config gets a fresh UserLlmConfig holding only the userId.
                // The first switch therefore creates the record.
                val current = store.findUserLlmConfig(userId) ?: UserLlmConfig(userId = userId)
                // copy changes only activeSource and keeps every other stored field.
                val updated = current.copy(activeSource = normalized)
                store.saveUserLlmConfig(updated)
                println("[LLM-SWITCH] userId=$userId activeSource=$normalized")

                // switchAllowed is always true here, because every blocked case has already
                // returned.
                call.respond(ApiResponse.success(SwitchSourceResponse(activeSource = normalized, switchAllowed = true)))
            }
        }
    }
}
