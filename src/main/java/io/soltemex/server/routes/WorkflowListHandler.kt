/*
 * Lists workflows for a request by taking all registered workflows, keeping those visible to the
 * caller's principal, optionally narrowing by origin, and responding with converted entries plus
 * their count.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwWorkflowListResponse
import io.soltemex.server.registry.ServiceRegistry

object WorkflowListHandler {
    suspend operator fun PipelineContext<Unit, ApplicationCall>.invoke() {
        val origin = call.request.queryParameters["origin"]
        // An optional origin query parameter keeps only exact matches; without it every visible workflow
        // is listed.
        val principal = call.principal<UserPrincipal>()!!
        // Visibility is checked before origin, and the non-null assertion above throws when no
        // UserPrincipal is attached.
        val workflows = ServiceRegistry.listWorkflows().filter { WorkflowRoutes.isVisibleTo(it, principal) }.let { list ->
            if (origin != null) list.filter { it.origin == origin } else list
        }
        // If three workflows are visible and two match origin, total is 2.
        call.respond(
            ApiResponse.success(HlwWorkflowListResponse(
                workflows = workflows.map { WorkflowRoutes.toWorkflowResponse(it) },
                total = workflows.size
            ))
        )
    }
}
