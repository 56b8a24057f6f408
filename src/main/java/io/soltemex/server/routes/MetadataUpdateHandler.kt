/*
 * Handles a request to change a workflow's note and color. It checks project membership, then that
 * the workflow exists in that project, then ownership, then the color, and each failure ends the
 * call early with a status and an ApiResponse error. The request body is read only after the
 * access checks pass. On success the stored record is mapped into an HlwWorkflowResponse.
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
import io.soltemex.server.dto.hlw.HlwMetadataUpdateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Updates workflow metadata (note, color). Owner only.
 *
 * Request body: { "note": "...", "color": "red"|"orange"|"yellow"|"green"|"blue"|"purple"|"gray" }
 */
suspend fun PipelineContext<Unit, ApplicationCall>.hlwMetadataUpdateHandler() {
    // Project access check; the check itself answers the call when it fails
    val auth = AuthChecks.requireProjectMember(this) ?: return
    val id = call.parameters["id"]!!

    val existing = ServiceRegistry.findWorkflow(id, auth.projectId)
    if (existing == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_FOUND", "Workflow not found in this project: $id")))
        return
    }

    // Check ownership (only owner can update metadata)
    val userId = auth.principal.userId.toLongOrNull()
    // A workflow with a null ownerId can be updated by any project member. A userId that doesn't
    // parse as a Long becomes null, which never matches a non-null ownerId, so that caller is
    // refused.
    if (existing.ownerId != null && existing.ownerId != userId) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_OWNER", "Only the owner can update metadata")))
        return
    }

    val request = call.receive<HlwMetadataUpdateRequest>()

    // Validate color if provided
    val validColors = setOf("red", "orange", "yellow", "green", "blue", "purple", "gray")
    // A null color passes and is sent on as null. The match is case-sensitive, so "Red" is
    // rejected, and the message lists the colors joined by ", ".
    if (request.color != null && request.color !in validColors) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError(
            code = "INVALID_COLOR",
            message = "Color must be one of: ${validColors.joinToString()}"
        )))
        return
    }

    // A null result after the workflow was found above is answered as a server error, not as not
    // found.
    val updated = ServiceRegistry.updateMetadata(id, request.note, request.color)
    if (updated == null) {
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("UPDATE_FAILED", "Failed to update metadata")))
        return
    }

    // The workflow's node list is sent only as its count.
    call.respond(ApiResponse.success(HlwWorkflowResponse(
        updated.id,
        updated.workflow.name,
        updated.workflow.description,
        updated.workflow.version,
        updated.workflow.nodes.size,
        updated.createdAt,
        updated.ownerAlias,
        updated.ownerId,
        updated.note,
        updated.color,
        updated.updatedAt,
        null
    )))
}
