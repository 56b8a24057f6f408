/*
 * Handles a request to change a workflow's visibility. It looks the workflow up within the
 * caller's project, answers 404 to non-members and 403 to non-owners, then validates the requested
 * value and stores an updated copy. The checks run in that order, so the request body is read only
 * after the lookup and ownership checks pass.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.hlw.HlwVisibilityUpdateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Change workflow visibility
 *
 * Only the owner can change visibility.
 */
class VisibilityUpdateHandler {

    suspend fun handle(call: ApplicationCall) {
        val user = call.principal<UserPrincipal>()!!
        val id = call.parameters["id"]!!

        // 호출자의 프로젝트로 한정: API 키는 그 프로젝트, 프로젝트의 워크플로우는 그 멤버에게만 (아니면 404)
        val entry = ServiceRegistry.findWorkflow(id, user.projectId)?.takeIf { WorkflowRoutes.isInMemberProject(it, user) }
        if (entry == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(io.soltemex.server.dto.common.ApiResponse.error<HlwWorkflowResponse>(
                io.soltemex.server.dto.common.ApiError("NOT_FOUND", "Workflow not found: $id")
            ))
            return
        }

        // A non-numeric user id becomes null, so a caller with id "abc" is refused when ownerId is
        // 7. When ownerId is null, any caller who passed the lookup may proceed.
        val userId = user.userId.toLongOrNull()
        if (entry.ownerId != null && entry.ownerId != userId) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(io.soltemex.server.dto.common.ApiResponse.error<HlwWorkflowResponse>(
                io.soltemex.server.dto.common.ApiError("NOT_OWNER", "Only the owner can change visibility")
            ))
            return
        }

        val request = call.receive<HlwVisibilityUpdateRequest>()
        // Matching ignores case: "project" becomes "PROJECT" and is accepted, and the uppercased
        // form is the value that gets stored.
        val visibility = request.visibility.uppercase()

        if (visibility !in listOf("PRIVATE", "PROJECT")) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(io.soltemex.server.dto.common.ApiResponse.error<HlwWorkflowResponse>(
                io.soltemex.server.dto.common.ApiError("INVALID_VISIBILITY", "Visibility must be PRIVATE or PROJECT")
            ))
            return
        }

        val updated = entry.copy(visibility = visibility)
        ServiceRegistry.saveWorkflow(updated)

        // This update is skipped when workflowStore is null, which leaves the change only in the
        // registry.
        ServiceRegistry.workflowStore?.update(id, "visibility", visibility)

        call.respond(io.soltemex.server.dto.common.ApiResponse.success(WorkflowRoutes.toWorkflowResponse(updated)))
    }
}
