/*
 * Handles a request that sets a project's LLM configuration. Checks run in a fixed order: project
 * id, platform store, community quota, then ownership. Each failure sends its own error response
 * and stops. Only after all of them pass is the request body read. Any new API key is encrypted,
 * the request is merged over the stored policy, and the result is saved.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.crypto.ApiKeyCipher
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ProjectLlmConfigRequest
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

class LlmConfigRoute {

    /**
     * The unit parameter is not read. The call, with its parameters, principal and body, comes
     * from the pipeline context.
     */
    suspend fun handleUpdate(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = pipelineContext.context
        val principal = call.principal<UserPrincipal>()!!
        val projectId = call.parameters["id"]?.toLongOrNull()
        if (projectId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(code = "INVALID_ID", message = "Project ID must be a number")))
            return
        }

        val store = ServiceRegistry.platformStore
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError(code = "PLATFORM_UNAVAILABLE", message = "Platform store not initialized")))
            return
        }

        // The quota is checked before the project lookup. A denied quota therefore returns 402
        // even when the caller does not own the project.
        val quotaCheck = CommunityLimits.checkProjectLlmKeyAccess()
        if (!quotaCheck.allowed) {
            call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error(ApiError(code = quotaCheck.code, message = quotaCheck.message)))
            return
        }

        val project = store.findProject(projectId)
        val ownerId = principal.userId.toLongOrNull()
        // A missing project, a non-numeric user id and a different owner all get the same 403
        // NOT_OWNER answer.
        if (project == null || ownerId == null || project.ownerUserId != ownerId) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "NOT_OWNER", message = "Only project owner can set LLM config")))
            return
        }

        // A null body is turned into the same exception that a body of the wrong type raises.
        val req = call.receiveNullable<ProjectLlmConfigRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ProjectLlmConfigRequest>())
        val existingPolicy = store.findProjectPolicy(projectId)

        // A null or blank apiKey keeps the stored encrypted key, or null if there is no policy.
        // Only a non-blank key needs the cipher to be available.
        val encryptedKey = if (!req.apiKey.isNullOrBlank()) {
            if (!ApiKeyCipher.isAvailable()) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(code = "ENCRYPTION_UNAVAILABLE", message = "SOLTEMEX_ENCRYPTION_KEY not set. Cannot store API keys.")))
                return
            }
            ApiKeyCipher.encrypt(req.apiKey)
        } else {
            existingPolicy?.llmApiKeyEnc
        }

        // Each nullable request field falls back to the stored value. For example, if llmProvider
        // is null in the request and "x" is stored, "x" is kept. shareKeyWithMembers is always
        // taken from the request.
        val basePolicy = existingPolicy ?: ProjectPolicy(projectId = projectId)
        store.saveProjectPolicy(
            basePolicy.copy(
                llmProvider = req.llmProvider ?: existingPolicy?.llmProvider,
                llmBaseUrl = req.llmBaseUrl ?: existingPolicy?.llmBaseUrl,
                governorModel = req.governorModel ?: existingPolicy?.governorModel,
                generatorModel = req.generatorModel ?: existingPolicy?.generatorModel,
                embeddingModel = req.embeddingModel ?: existingPolicy?.embeddingModel,
                llmApiKeyEnc = encryptedKey,
                shareKeyWithMembers = req.shareKeyWithMembers,
            )
        )

        call.respond(ApiResponse.success(mapOf("updated" to true)))
    }
}
