/*
 * Changes a workflow's visibility within the caller's project and replies with an ApiResponse. The
 * handler checks project membership, looks up the workflow scoped to that project, checks
 * ownership, validates the requested value, then saves the changed copy before returning a summary
 * of the workflow. Each failed check sends its error and returns early, so later steps run only
 * after the earlier ones pass.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwVisibilityUpdateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

class UpdateVisibilityHandler {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        // A null result ends the handler here without sending any response from this method.
        val auth = context.requireProjectMember() ?: return
        val call = context.call
        val id = call.parameters["id"]!!

        val workflow = ServiceRegistry.findWorkflow(id, auth.projectId)
        if (workflow == null) {
            call.respond(HttpStatusCode.NotFound,
                ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_FOUND", "Workflow not found in this project: $id")))
            return
        }

        // Workflows without an owner may be changed by any project member
        val userId = auth.principal.userId.toLongOrNull()
        if (workflow.ownerId != null && workflow.ownerId != userId) {
            call.respond(HttpStatusCode.Forbidden,
                ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_OWNER", "Only the owner can change visibility")))
            return
        }

        // The body is read only after the ownership check, so a non-owner is rejected before the
        // request is parsed.
        val request = call.receive<HlwVisibilityUpdateRequest>()
        // Matching ignores case: "private" becomes "PRIVATE" and is accepted.
        val visibility = request.visibility.uppercase()
        if (visibility !in listOf("PRIVATE", "PROJECT")) {
            call.respond(HttpStatusCode.BadRequest,
                ApiResponse.error<HlwWorkflowResponse>(ApiError("INVALID_VISIBILITY", "Visibility must be PRIVATE or PROJECT")))
            return
        }

        val updated = workflow.copy(visibility = visibility)
        ServiceRegistry.saveWorkflow(updated)
        // The store update is skipped when workflowStore is null, leaving only the registry copy
        // changed.
        ServiceRegistry.workflowStore?.update(id, "visibility", visibility)

        call.respond(ApiResponse.success(HlwWorkflowResponse(
            id = updated.id,
            name = updated.workflow.name,
            description = updated.workflow.description,
            version = updated.workflow.version,
            nodeCount = updated.workflow.nodes.size,
            projectId = updated.projectId,
            visibility = updated.visibility,
            ownerId = updated.ownerId,
            createdAt = updated.createdAt,
            updatedAt = updated.updatedAt,
            lastExecutedAt = updated.lastRunAt,
            executionCount = updated.runCount
        )))
    }
}
