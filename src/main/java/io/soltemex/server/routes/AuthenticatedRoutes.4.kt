package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.response.respond
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Authenticated-only Routes
 *
 * JWT 또는 API Key 인증 필수 엔드포인트.
 * LLM Config 등 개인 설정 관련.
 */
object AuthenticatedRoutes {

    fun Route.configure() {
        // Either scheme is enough: FirstSuccessful accepts the request once JWT or API key
        // authentication succeeds.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            /**
             * Delete the personal LLM configuration of the authenticated user.
             */
            delete {
                // Inside authenticate a principal is set; this throws only if it is absent or not
                // a UserPrincipal.
                val principal = call.principal<UserPrincipal>()!!
                val store = ServiceRegistry.platformStore()
                if (store == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(
                        ApiError(code = "PLATFORM_UNAVAILABLE", message = "Platform store not initialized")
                    ))
                    return@delete
                }

                // A non-numeric ID is rejected with 400 rather than throwing.
                val userId = principal.userId.toLongOrNull()
                if (userId == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                        ApiError(code = "INVALID_USER", message = "User ID not numeric")
                    ))
                    return@delete
                }

                // Read the active provider before deleting, so its provider key is removed first
                val existingBefore = store.getUserConfig(userId)
                val existingProvider = existingBefore?.llmProvider

                // A null or blank provider has no key to remove, but the config below is still
                // deleted.
                if (!existingProvider.isNullOrBlank()) {
                    store.deleteProviderKey(userId, existingProvider)
                }

                store.deleteUserConfig(userId)

                println("[LLM-CONFIG] userId=$userId personal config deleted (provider=${existingBefore?.llmProvider})")
                // Reports deleted=true even when no config existed.
                call.respond(ApiResponse.success(mapOf("deleted" to true)))
            }
        }
    }
}
