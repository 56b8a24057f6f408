/*
 * Registers a POST /provider-model handler that sets a user's model for one provider. The request
 * flows from the authenticated principal and a JSON string map through ModelTiers.validateModel
 * into the platform store. There the provider key record is rewritten with the returned model, and
 * so is the LLM config when that provider is the active one. Each save is skipped silently when
 * its record is absent, yet the response still reports success.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * POST /provider-model
 * Update the model for a specific provider key.
 */
object ProviderModelPostRoute : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.post("/provider-model") {
            val principal = call.principal<UserPrincipal>()!!
            val store = ServiceRegistry.platformStore

            if (store == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                return@post
            }

            // Store lookups take a Long ID, so a principal ID such as "abc" is turned away with
            // 400.
            val userId = principal.userId.toLongOrNull()
            if (userId == null) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_USER", "User ID not numeric")))
                return@post
            }

            val body = call.receive<Map<String, String>>()
            // Upper-casing means "openai" in the body is looked up and echoed back as "OPENAI"; a
            // missing field ends the request with 400 MISSING_PROVIDER.
            val provider = body["provider"]?.uppercase()
                ?: run {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("MISSING_PROVIDER", "provider field required")))
                    return@post
                }
            // An absent governorModel is passed on as an empty string rather than rejected.
            val requestedModel = body["governorModel"] ?: ""

            // Validate the requested model for the provider
            val model = ModelTiers.validateModel(provider, requestedModel)

            // Update provider key
            val keyEntry = store.findUserProviderKey(userId, provider)
            if (keyEntry != null) {
                store.saveUserProviderKey(keyEntry.copy(governorModel = model))
            }

            // Update UserLlmConfig defaultModel + governorModel if this is the active provider
            val llmConfig = store.findUserLlmConfig(userId)
            // Both sides are upper-cased, so a stored "OpenAi" still matches; only then are
            // defaultModel and governorModel both overwritten.
            if (llmConfig != null && llmConfig.llmProvider?.uppercase() == provider) {
                store.saveUserLlmConfig(llmConfig.copy(defaultModel = model, governorModel = model))
            }

            call.respond(ApiResponse.success(mapOf("provider" to provider, "governorModel" to model)))
        }
    }
}
