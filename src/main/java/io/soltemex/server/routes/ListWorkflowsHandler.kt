/*
 * Lists the workflows visible to a project member as summaries. It queries ServiceRegistry with
 * the caller's project and a numeric form of their user id, then can narrow the result by the
 * origin query parameter. Each entry is mapped to the same response shape that the create handler
 * returns.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwWorkflowListResponse
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.registry.ServiceRegistry

class ListWorkflowsHandler {

    suspend fun create(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {

        val call = context.call
        // Read access is enough here; write is left at its default.
        val ctx = AuthChecks.requireProjectMember(context) ?: return
        // A user id that is not a whole number falls back to 0L.
        val since = ctx.principal.userId.toLongOrNull() ?: 0L

        // `?origin=` 쿼리로 origin 필터링. 값 없으면 전부.
        val originFilter = call.request.queryParameters["origin"]

        val allWorkflows = ServiceRegistry.listWorkflows(
                projectFilter = ctx.projectId,
                sinceUserId = since
        )
        val workflows = if (originFilter != null) {
            // The filter is an exact, case-sensitive match, applied in memory after the registry
            // query.
            allWorkflows.filter { it.origin == originFilter }
        } else allWorkflows
        val items = workflows.map { entry ->
            HlwWorkflowResponse(
                    id = entry.id,
                    name = entry.workflow.name,
                    description = entry.workflow.description,
                    version = entry.workflow.version,
                    nodeCount = entry.workflow.nodes.size,
                    createdAt = entry.createdAt,
                    visibility = entry.visibility,
                    ownerId = entry.ownerId,
                    origin = entry.origin,
                    projectName = entry.projectName,
                    ownerAlias = entry.ownerAlias,
                    updatedAt = entry.updatedAt
            )
        }

        // total is the count after the origin filter, so it always equals the number of items
        // returned.
        call.respond(
            ApiResponse.success(
                HlwWorkflowListResponse(
                    workflows = items,
                    total = workflows.size
                )
            )
        )
    }
}
