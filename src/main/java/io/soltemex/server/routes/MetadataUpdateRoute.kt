package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwMetadataUpdateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 메타데이터 갱신
 */
suspend fun PipelineContext<Unit, ApplicationCall>.updateWorkflowMetadata() {
    val call = context
    // Throws rather than responding if the principal or "id" parameter is missing.
    val principal = call.principal<UserPrincipal>()!!
    val workflowId = call.parameters["id"]!!

    // 호출자의 프로젝트로 한정: API 키는 그 프로젝트, 프로젝트의 워크플로우는 그 멤버에게만 (아니면 404)
    val workflow = ServiceRegistry.findWorkflow(workflowId, principal.projectId)?.takeIf { WorkflowRoutes.isInMemberProject(it, principal) }
    if (workflow == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_FOUND", "Workflow not found: $workflowId")))
        return
    }

    // 소유권 검증
    val ownerId = principal.userId.toLongOrNull()
    // Ownerless workflows accept any caller that passed the project check above; a non-numeric
    // user id becomes null and never matches a set owner.
    if (workflow.ownerId != null && workflow.ownerId != ownerId) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("NOT_OWNER", "Only the owner can update metadata")))
        return
    }

    // Read after the owner check, so non-owners get 403 whatever they send.
    val request = call.receive<HlwMetadataUpdateRequest>()

    // 색상 검증
    val validColors = setOf("red", "orange", "yellow", "green", "blue", "purple", "gray")
    // Null color passes; matching is case-sensitive, so "Red" fails.
    if (request.color != null && request.color !in validColors) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("INVALID_COLOR", "Color must be one of: ${validColors.joinToString()}")))
        return
    }

    val updated = ServiceRegistry.updateMetadata(workflowId, request.note, request.color)
    // Existence was checked above, so null here is a 500, not 404.
    if (updated == null) {
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(ApiResponse.error<HlwWorkflowResponse>(ApiError("UPDATE_FAILED", "Failed to update metadata")))
        return
    }

    // toWorkflowResponse leaves out the metadata, so the saved note and color are set on it here
    call.respond(ApiResponse.success(WorkflowRoutes.toWorkflowResponse(updated).copy(note = updated.note, color = updated.color, updatedAt = updated.updatedAt)))
}
