/*
 * Creates a project in the caller's workspace. It runs these steps in order: an authorization
 * check, store and workspace lookup, the community project-count limit, name validation, then
 * creation, with each step able to end the request early. On success it answers 201 with the new
 * project's DTO.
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
import io.soltemex.server.dto.platform.CreateProjectRequest
import io.soltemex.server.dto.platform.toDto
import io.soltemex.server.quota.CommunityLimits

internal class CreateProjectHandler() {
    suspend fun runWith(ctx: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        // A null result ends the handler at once, and this method sends no response of its own in
        // that case.
        AuthChecks.requireProjectCreator(ctx) ?: return

        val store = RouteHelpers.getStore(ctx) ?: return
        val workspaceId = RouteHelpers.resolveWorkspaceId(ctx) ?: return

        // Community: 프로젝트 생성 제한
        val existingCount = store.listUserProjects(workspaceId).count { !it.isDefault }
        val limitCheck = CommunityLimits.checkProjectLimit(existingCount)
        if (!limitCheck.allowed) {
            // A refused limit answers 402 with the limit check's own code and message. The request
            // body is read only after this check, so it is never parsed when the limit blocks.
            ctx.call.response.status(HttpStatusCode(402, "Payment Required"))
            ctx.call.respond<ApiResponse<Unit>>(ApiResponse.error(ApiError(limitCheck.code, limitCheck.message)))
            return
        }

        val request = ctx.call.receive<CreateProjectRequest>()

        // isBlank rejects both empty and whitespace-only names with 400 before anything is stored.
        if (request.name.isBlank()) {
            ctx.call.response.status(HttpStatusCode.BadRequest)
            ctx.call.respond<ApiResponse<Unit>>(ApiResponse.error(
                ApiError(code = "INVALID_INPUT", message = "Project name required")
            ))
            return
        }

        val project = store.createProject(
            name = request.name,
            description = request.description,
            workspaceId = workspaceId,
            defaultModel = request.defaultModel,
        )

        ctx.call.response.status(HttpStatusCode.Created)
        ctx.call.respond(ApiResponse.success(project.toDto()))
    }
}
