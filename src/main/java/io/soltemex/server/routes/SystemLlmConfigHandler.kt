/*
 * Serves the admin-only read of the system-wide LLM configuration. It checks the caller's roles,
 * reads the config from the platform store and maps it to a response that reports whether an API
 * key is stored, without returning the key.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SystemLlmConfigResponse
import io.soltemex.server.registry.ServiceRegistry

// ============================================================================
// Admin only: view the system-wide LLM config
// ============================================================================

suspend fun PipelineContext<Unit, ApplicationCall>.systemLlmConfigHandler() {
    // The !! assumes an authentication step has already set a UserPrincipal; without one this
    // throws instead of responding.
    val principal = call.authentication.principal<UserPrincipal>()!!
    if (!principal.roles.contains("admin")) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Admin only")))
        return
    }
    // A missing store gives 503 before any config read.
    val store = ServiceRegistry.platformStore ?: run {
        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
        return
    }
    val config = store.getSystemLlmConfig()
    // With no stored config every field is null, hasApiKey is false because a null key counts as
    // blank, and applyToAll defaults to false; the encrypted key itself is never sent.
    call.respond(ApiResponse.success(SystemLlmConfigResponse(
        llmProvider = config?.llmProvider,
        llmBaseUrl = config?.llmBaseUrl,
        hasApiKey = !config?.llmApiKeyEnc.isNullOrBlank(),
        governorModel = config?.governorModel,
        generatorModel = config?.generatorModel,
        embeddingModel = config?.embeddingModel,
        applyToAll = config?.applyToAll ?: false,
        updatedAt = config?.updatedAt
    )))
}
