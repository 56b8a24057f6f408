/*
 * Serves admin-only HTTP endpoints under /system/oauth-app/{provider} that read, save and delete
 * OAuth client settings per provider through ServiceRegistry.metaStore. Each handler runs inside
 * the "auth-jwt" authenticate block and makes the same checks in the same order: admin role, then
 * the provider path value, then the body or the store. Read and save replies go through
 * toResponse, which hides the stored secret. On save, a blank incoming secret is merged with the
 * stored one, so the secret is never erased by omission.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.OAuthAppConfigRequest
import io.soltemex.server.dto.platform.OAuthAppConfigResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.OAuthAppConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

/**
 * Allowed provider keys, all lowercase. Path values are lowercased before the lookup, so "Google"
 * matches. The INVALID_PROVIDER message also lists this set.
 */
private val supportedProviders = setOf("google", "microsoft", "kakao")

object OAuthAppRoutes {
fun registerRoutes(route: Route) {
    route.route("/system/oauth-app") {
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            // GET {provider} — 앱 설정 조회 (Secret 마스킹, admin 전용)
            get("/{provider}") {
                // The !! expects authenticate to have set a UserPrincipal. If no principal of that
                // type is present, the call throws instead of answering 403.
                val principal = call.principal<UserPrincipal>()!!
                // The role check comes before provider validation, so a non-admin gets 403 even
                // for an unknown provider.
                if (!principal.roles.contains("admin")) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Admin only")))
                    return@get
                }

                // A missing path value becomes "". That value is not in supportedProviders, so it
                // gets the same 400 as an unknown name.
                val provider = call.parameters["provider"]?.lowercase().orEmpty()
                if (provider !in supportedProviders) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiResponse.error(ApiError(code = "INVALID_PROVIDER", message = "provider must be one of: ${supportedProviders.joinToString(", ")}"))
                    )
                    return@get
                }

                val config = ServiceRegistry.metaStore.loadOAuthAppConfig(provider)
                if (config == null) {
                    // When nothing is stored, the reply is 200 with empty strings and updatedAt 0,
                    // not an error status.
                    call.respond(ApiResponse.success(OAuthAppConfigResponse(provider = provider, clientId = "", clientSecret = "", redirectUri = "", updatedAt = 0L)))
                    return@get
                }

                call.respond(ApiResponse.success(config.toResponse(provider)))
            }

            // PUT {provider} — 앱 설정 저장 (admin 전용)
            put("/{provider}") {
                val principal = call.principal<UserPrincipal>()!!
                if (!principal.roles.contains("admin")) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Admin only")))
                    return@put
                }

                val provider = call.parameters["provider"]?.lowercase().orEmpty()
                if (provider !in supportedProviders) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiResponse.error(ApiError(code = "INVALID_PROVIDER", message = "provider must be one of: ${supportedProviders.joinToString(", ")}"))
                    )
                    return@put
                }

                // An absent body is raised as the exception type used for content that cannot be
                // converted, rather than answered here.
                val request = call.receiveNullable<OAuthAppConfigRequest>()
                    ?: throw CannotTransformContentToTypeException(typeOf<OAuthAppConfigRequest>())

                if (request.clientId.isBlank()) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(code = "INVALID_CLIENT_ID", message = "clientId required")))
                    return@put
                }
                if (request.redirectUri.isBlank()) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(code = "INVALID_REDIRECT_URI", message = "redirectUri required")))
                    return@put
                }

                // clientSecret: 빈 문자열이면 기존 값 유지 (Kakao는 빈 값 허용)
                val resolvedSecret = if (request.clientSecret.isBlank()) {
                    val existing = ServiceRegistry.metaStore.loadOAuthAppConfig(provider)
                    if (existing != null && existing.clientSecret.isNotBlank()) existing.clientSecret
                    else if (provider != "kakao") {
                        // This return@put leaves the handler from inside the if expression, so
                        // nothing is saved.
                        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(code = "INVALID_CLIENT_SECRET", message = "clientSecret required for $provider")))
                        return@put
                    } else ""
                } else request.clientSecret

                // updatedAt is not passed here, so its value comes from OAuthAppConfig itself. The
                // reply echoes this local object, not a reload from the store.
                val config = OAuthAppConfig(
                    clientId = request.clientId,
                    clientSecret = resolvedSecret,
                    redirectUri = request.redirectUri,
                )
                // Saving happens only after the provider, clientId, redirectUri and secret checks
                // have all passed.
                ServiceRegistry.metaStore.saveOAuthAppConfig(provider, config)

                call.respond(ApiResponse.success(config.toResponse(provider)))
            }

            // DELETE {provider} — 앱 설정 삭제 (admin 전용)
            delete("/{provider}") {
                val principal = call.principal<UserPrincipal>()!!
                if (!principal.roles.contains("admin")) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Admin only")))
                    return@delete
                }

                val provider = call.parameters["provider"]?.lowercase().orEmpty()
                if (provider !in supportedProviders) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiResponse.error(ApiError(code = "INVALID_PROVIDER", message = "provider must be one of: ${supportedProviders.joinToString(", ")}"))
                    )
                    return@delete
                }

                // Nothing checks that a config exists first, so the reply says deleted true even
                // when nothing was stored.
                ServiceRegistry.metaStore.deleteOAuthAppConfig(provider)
                call.respond(ApiResponse.success(mapOf("deleted" to true, "provider" to provider)))
            }
        }
    }
}

// Masks the secret: a blank value stays "", and any other value becomes "***". Neither GET nor PUT
// ever returns the real secret. The provider comes from the caller because the route, not the
// config, supplies it.
private fun OAuthAppConfig.toResponse(provider: String): OAuthAppConfigResponse {
    return OAuthAppConfigResponse(
        provider = provider,
        clientId = clientId,
        clientSecret = if (clientSecret.isBlank()) "" else "***",
        redirectUri = redirectUri,
        updatedAt = updatedAt,
    )
}
}
