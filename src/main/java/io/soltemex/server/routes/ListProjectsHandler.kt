/*
 * Returns every project in the resolved workspace, default ones included, along with their count.
 * It stops without responding here if the store or workspace can't be resolved.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ProjectListResponse
import io.soltemex.server.dto.platform.toDto

internal class ListProjectsHandler() {
    suspend fun runWith(ctx: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        val store = RouteHelpers.getStore(ctx) ?: return
        val workspaceId = RouteHelpers.resolveWorkspaceId(ctx) ?: return

        val projects = store.listUserProjects(workspaceId)
        // The total is the full list size, unlike the creation limit, which skips default
        // projects. An empty workspace yields an empty list and 0.
        ctx.call.respond(ApiResponse.success(
            ProjectListResponse(projects.map { it.toDto() }, projects.size)
        ))
    }
}
