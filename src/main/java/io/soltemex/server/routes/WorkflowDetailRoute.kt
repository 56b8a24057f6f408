/*
 * Answers a workflow detail request by looking up the path id, hiding the workflow unless the
 * calling principal may see it, and replying with a success envelope or a 404 error envelope.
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
import io.soltemex.server.dto.hlw.HlwWorkflowDetailResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Workflow detail retrieval route.
 */
object WorkflowDetailRoute {

    suspend fun PipelineContext<Unit, ApplicationCall>.process() {
        // The `!!` throws when the route binds no "id" parameter.
        val id = call.parameters["id"]!!

        // A workflow that exists but fails the visibility check gets the same 404 as an unknown
        // id.
        val entry = ServiceRegistry.findWorkflow(id)?.takeIf { WorkflowRoutes.isVisibleTo(it, call.principal<UserPrincipal>()!!) }
        if (entry == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error<HlwWorkflowDetailResponse>(ApiError("NOT_FOUND", "Workflow not found: $id")))
            return
        }

        call.respond(ApiResponse.success(WorkflowRoutes.toWorkflowDetailResponse(entry)))
    }
}
