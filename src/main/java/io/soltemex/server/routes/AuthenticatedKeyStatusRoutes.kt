/*
 * Answers a GET with whether an LLM key configuration can be resolved for a project and the
 * calling user. defineAuthenticatedRoutes wraps KeyStatusRoutes.defineRoutes in an authenticate
 * block, so the handler runs only after JWT or API-key authentication. The handler reads the "id"
 * parameter, checks that the platform store exists, asks LlmKeyResolver for a config and copies
 * its fields into an LlmKeyStatusResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.LlmKeyStatusResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver

object AuthenticatedKeyStatusRoutes {

    fun Route.defineAuthenticatedRoutes() {
        // The providers are tried in turn, and the first that succeeds supplies the principal the
        // handler reads.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            with(KeyStatusRoutes) { defineRoutes() }
        }
    }

    object KeyStatusRoutes {

        fun Route.defineRoutes() {
            get {
                // The non-null assertion relies on authentication having set a UserPrincipal;
                // called outside an authenticate block, this throws.
                val principal = call.principal<UserPrincipal>()!!
                // A missing or non-numeric id such as "abc" becomes null and gets a 400.
                val projectId = call.parameters["id"]?.toLongOrNull()
                if (projectId == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_ID", "Project ID must be a number")))
                    return@get
                }
                // The store is nullable, so an uninitialized registry gets a 503 before any
                // resolution.
                val store = ServiceRegistry.platformStore
                if (store == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                    return@get
                }
                // A non-numeric userId is passed on as null instead of being rejected.
                val userId = principal.userId.toLongOrNull()
                val config = LlmKeyResolver.resolveConfig(projectId, userId, store)
                // configured is true only when the resolver returns a config; otherwise every
                // other field is null.
                call.respond(ApiResponse.success(LlmKeyStatusResponse(
                    configured = config != null,
                    source = config?.source,
                    provider = config?.provider,
                    governorModel = config?.governorModel,
                    generatorModel = config?.riskModel,
                    embeddingModel = config?.embeddingModel
                )))
            }
        }
    }
}
