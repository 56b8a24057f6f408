/*
 * Handles a request to delete one provider key, checking the store, the numeric user id and the
 * provider path parameter in turn, and answering with an error at the first check that fails. It
 * then removes the key, clears the active provider fields if they match, and reports whether a key
 * was found.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Deletes the authenticated user's key for one LLM provider.
 *
 * If that provider is the active one, the provider fields of the user's
 * config are cleared as well, while activeSource is kept.
 */
class DeleteProviderConfigHandler {
    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = context.call
        // The principal is asserted non-null, so this handler must sit behind authentication or it
        // throws.
        val principal = call.principal<UserPrincipal>()!!
        val store = ServiceRegistry.platformStore ?: run {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(
                ApiError(code = "PLATFORM_UNAVAILABLE", message = "Platform store not initialized")
            ))
            return
        }

        val userId = principal.userId.toLongOrNull() ?: run {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                ApiError(code = "INVALID_USER", message = "User ID not numeric")
            ))
            return
        }

        val provider = call.parameters["provider"]
        if (provider == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                ApiError(code = "MISSING_PROVIDER", message = "provider path parameter required")
            ))
            return
        }
        // Uppercasing makes the match below case-insensitive: a path value "openai" and a stored
        // llmProvider "OpenAi" both become "OPENAI".
        val providerKey = provider.uppercase()

        // The result only feeds the log and the response, so a missing key still goes on to the
        // config check and a success reply.
        val deleted = store.deleteUserProviderKey(userId, providerKey)

        // If the active provider matches, clear its provider fields; activeSource is kept.
        val existing = store.findUserLlmConfig(userId)
        val existingProvider = existing?.llmProvider?.uppercase()
        // With no config, existingProvider is null and never equals providerKey, so the !! below
        // cannot fail.
        if (existingProvider == providerKey) {
            store.saveUserLlmConfig(
                existing!!.copy(
                    llmProvider = null,
                    llmApiKeyEnc = null
                )
            )
            println("[LLM-CONFIG] userId=$userId provider fields cleared (was $providerKey, activeSource=${existing.activeSource} preserved)")
        }

        println("[LLM-CONFIG] userId=$userId provider key deleted: $providerKey (found=$deleted)")
        // deleted is sent as a string, for example "false" when no key was stored.
        call.respond(ApiResponse.success(mapOf("deleted" to deleted.toString(), "provider" to providerKey)))
    }
}
