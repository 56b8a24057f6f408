/*
 * Serves the per-user LLM settings endpoint to callers authenticated by JWT or API key. GET
 * resolves the caller, checks that the shared platform store exists and that the user ID is
 * numeric, then merges the saved config with the user's stored provider keys into one response.
 * PUT on the same path is handed to handleUserLlmConfigUpdate.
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
import io.ktor.server.routing.put
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ConnectedProvider
import io.soltemex.server.dto.platform.UserLlmConfigResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * User LLM Config Routes (per-user)
 */
object LlmConfigRoutes {

    fun configure(routing: Route) {
        // UserLlmConfig endpoint - Uses ServiceRegistry.platformStore
        routing.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            get {
                // The non-null assertion assumes every accepted scheme yields a UserPrincipal.
                val user = call.principal<UserPrincipal>()!!
                val store = ServiceRegistry.platformStore
                // A missing store returns 503 before the user ID is parsed.
                if (store == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                    return@get
                }
                // Store lookups take a numeric ID, so "42" becomes 42, while "abc" becomes null
                // and gets a 400.
                val userId = user.userId.toLongOrNull()
                if (userId == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_USER", "User ID not numeric")))
                    return@get
                }
                // A user with no saved config gets null for every config field below, and
                // hasApiKey becomes false.
                val config = store.findUserLlmConfig(userId)
                val keys = store.listUserProviderKeys(userId)
                // Each stored key becomes one entry, and only its provider and governor model are
                // copied into the response.
                val connectedProviders = keys.map {
                    ConnectedProvider(provider = it.provider, governorModel = it.governorModel)
                }
                // The response reports only whether the encrypted API key is non-blank, never the
                // key itself.
                call.respond(ApiResponse.success(UserLlmConfigResponse(
                    llmProvider = config?.llmProvider,
                    llmBaseUrl = config?.llmBaseUrl,
                    hasApiKey = !config?.llmApiKeyEnc.isNullOrBlank(),
                    governorModel = config?.governorModel,
                    generatorModel = config?.generatorModel,
                    embeddingModel = config?.embeddingModel,
                    activeSource = config?.activeSource,
                    updatedAt = config?.updatedAt,
                    connectedProviders = connectedProviders
                )))
            }

            put { handleUserLlmConfigUpdate() }
        }
    }
}
