/*
 * Handles an authenticated request to make one of the user's stored provider keys the active LLM
 * configuration. The handler checks the platform store, the numeric user id and the provider field
 * in turn, and it sends an error response and stops at the first check that fails. It then copies
 * the stored key's provider, base URL and encrypted key into a new config, keeping the embedding
 * model and active source from any existing config. It saves that config and returns it together
 * with every provider the user has a key for.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ConnectedProvider
import io.soltemex.server.dto.platform.UserLlmConfigResponse
import io.soltemex.server.registry.ServiceRegistry

object SwitchProviderRoutes {
    fun Route.installAuthRoutes() {
        // Either a JWT or an API key admits the request, and the first scheme that authenticates
        // wins.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            post("/switch-provider") {
                // Throws if the authenticated principal is not a UserPrincipal.
                val principal = call.principal<UserPrincipal>()!!
                val store = ServiceRegistry.platformStore
                if (store == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                    return@post
                }
                // The store keys users by Long, so an id such as "abc" gets a 400 instead of a
                // lookup.
                val userId = principal.userId.toLongOrNull()
                if (userId == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_USER", "User ID not numeric")))
                    return@post
                }

                // The body must be a flat JSON object of string values, e.g.
                // {"provider":"openai"}.
                val body = call.receive<Map<String, String>>()
                val provider = body["provider"]
                if (provider == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("MISSING_PROVIDER", "provider field required")))
                    return@post
                }

                // The lookup uses the upper-cased name, so "openai" and "OPENAI" find the same
                // key, while the 404 message echoes the name as sent.
                val key = store.findUserProviderKey(userId, provider.uppercase())
                if (key == null) {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("PROVIDER_NOT_FOUND", "No stored key for provider: $provider")))
                    return@post
                }

                val existing = store.findUserLlmConfig(userId)
                // The key's own governor model wins; otherwise the previous config's model is
                // used, and either one is passed with the provider to ModelTiers.validateModel.
                val governorModel = ModelTiers.validateModel(key.provider, key.governorModel ?: existing?.governorModel)
                // A user with no earlier config starts on the "PERSONAL" source.
                val activeSource = existing?.activeSource ?: "PERSONAL"

                // The generator model is given the same validated value as the governor model.
                val updated = UserLlmConfig(
                    userId = userId,
                    llmProvider = key.provider,
                    llmBaseUrl = key.baseUrl,
                    llmApiKeyEnc = key.apiKeyEnc,
                    governorModel = governorModel,
                    generatorModel = governorModel,
                    embeddingModel = existing?.embeddingModel,
                    activeSource = activeSource
                )
                store.saveUserLlmConfig(updated)
                println("[LLM-CONFIG] userId=$userId switched to provider=${key.provider}")

                // The response lists all of the user's stored keys, not only the one just switched
                // to.
                val connectedProviders = store.listUserProviderKeys(userId).map { k ->
                    ConnectedProvider(provider = k.provider, governorModel = k.governorModel)
                }
                call.respond(ApiResponse.success(
                    UserLlmConfigResponse(
                        llmProvider = updated.llmProvider,
                        llmBaseUrl = updated.llmBaseUrl,
                        hasApiKey = !updated.llmApiKeyEnc.isNullOrBlank(),
                        governorModel = updated.governorModel,
                        generatorModel = updated.generatorModel,
                        embeddingModel = updated.embeddingModel,
                        activeSource = updated.activeSource,
                        connectedProviders = connectedProviders
                    )
                ))
            }

        }
    }
}
