/*
 * Handles a request to rename a workflow inside the caller's project. It checks project
 * membership, looks the workflow up within that project, then checks ownership, and only then
 * reads the new name from the body. The renamed record is mapped into a response, and a failed
 * rename is reported as a server error.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwRenameRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Renames a workflow of the caller's project; only the workflow's owner may do so.
 */
internal class RenameWorkflowHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        // A null result ends the handler at once, with no response sent from here.
        val access = requireProjectMember() ?: return
        // The route must supply an id path parameter; if it is missing, the non-null assertion
        // throws.
        val id = call.parameters["id"]!!

        val existing = ServiceRegistry.findWorkflow(id, access.projectId)
        if (existing == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_FOUND", "Workflow not found in this project: $id")))
            return
        }
        // A userId that is not numeric becomes null, so it never matches a non-null ownerId.
        val callerId = access.principal.userId.toLongOrNull()
        // Workflows with no owner can be renamed by any project member; with ownerId 7, caller 7
        // passes and caller 8 gets 403.
        if (existing.ownerId != null && existing.ownerId != callerId) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_OWNER", "Only the owner can rename this workflow")))
            return
        }

        // The body is parsed only after every check passes.
        val request = call.receive<HlwRenameRequest>()
        val renamed = ServiceRegistry.renameWorkflow(id, request.name)

        if (renamed != null) {
            call.respond(ApiResponse.success(HlwWorkflowResponse(
                id = renamed.id,
                name = renamed.workflow.name,
                description = renamed.workflow.description,
                version = renamed.workflow.version,
                nodeCount = renamed.workflow.nodes.size,
                createdAt = renamed.createdAt,
                updatedAt = renamed.updatedAt,
                ownerId = renamed.ownerId,
                isPublic = renamed.visibility == "PUBLIC",
                visibility = renamed.visibility,
                projectId = renamed.projectId,
                tags = renamed.tags
            )))
        } else {
            // A null result from renameWorkflow is reported as a 500 error.
            call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<HlwWorkflowResponse>(ApiError("RENAME_FAILED", "Failed to rename workflow")))
        }
    }
}
