/*
 * Answers a request for one project's policy. It reads the caller's principal and the project ID,
 * then requires the platform store and project membership before loading the policy. Each failed
 * check sends its own error status and ends the handler early. A missing policy still yields a
 * successful response built from defaults.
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
import io.soltemex.server.dto.platform.ProjectPolicyDto
import io.soltemex.server.registry.ServiceRegistry

/**
 * Project Policy Route Handler
 */
class ProjectPolicyRouteHandler {
    /**
     * Responds with the policy of the project named by the "id" parameter (or "projectId" under /projects/{projectId}/policy).
     */
    suspend fun handle(
        context: PipelineContext<Unit, ApplicationCall>,
        @Suppress("UNUSED_PARAMETER") unused: Unit
    ) = context.run {
        // The non-null assertion throws if no UserPrincipal is attached to the call.
        val principal = call.principal<UserPrincipal>()!!
        // "projectId" is read only when "id" is absent, so id="abc" gives null here and a 400,
        // with no fallback.
        val projectId = (call.parameters["id"] ?: call.parameters["projectId"])?.toLongOrNull()

        if (projectId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_ID", "Project ID must be a number")))
            return@run
        }

        // The ID is validated before the store is consulted, so a malformed ID gets 400 even when
        // the store is unavailable.
        val platform = ServiceRegistry.platformStore
        if (platform == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
            return@run
        }

        // Only members of the project see its policy
        val userId = principal.userId.toLongOrNull()
        // A non-numeric user ID is refused without querying membership.
        if (userId == null || !platform.hasProjectMember(projectId, userId)) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("NOT_MEMBER", "Not a member of this project")))
            return@run
        }

        val policy = platform.findProjectPolicy(projectId)

        // Without a stored policy, empty lists and no limits are reported
        val response = ApiResponse.success(ProjectPolicyDto(
            projectId = projectId,
            allowedStepTypes = policy?.allowedStepTypes ?: "[]",
            allowedPlugins = policy?.allowedPlugins ?: "[]",
            maxRequestsPerDay = policy?.maxRequestsPerDay,
            llmProvider = policy?.llmProvider,
            llmBaseUrl = policy?.llmBaseUrl,
            governorModel = policy?.governorModel,
            generatorModel = policy?.generatorModel,
            embeddingModel = policy?.embeddingModel,
            hasLlmApiKey = !policy?.llmApiKeyEnc.isNullOrBlank(),
            shareApiKeyWithMembers = policy?.shareKeyWithMembers ?: false,
            updatedAt = policy?.updatedAt
        ))
        // Sent with the default 200 status. The DTO carries only a flag saying whether an
        // encrypted key is stored, never the key itself.
        call.respond(response)
    }
}
