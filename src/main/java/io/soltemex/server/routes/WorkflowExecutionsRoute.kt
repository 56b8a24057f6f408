/*
 * Answers a request for one workflow's executions: an unknown id gets a 404 error envelope,
 * otherwise each execution becomes a summary in a success envelope.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwExecutionListResponse
import io.soltemex.server.dto.hlw.HlwExecutionSummary
import io.soltemex.server.registry.ServiceRegistry

/**
 * Lists the executions of the workflow given by the `id` path parameter.
 */
class WorkflowExecutionsRoute {
    suspend fun runSuspend(call: ApplicationCall, params: Unit) {
        // Throws if the route matched without an id parameter.
        val id = call.parameters["id"]!!

        // Checking the workflow first makes an unknown id answer 404 rather than an empty list.
        val workflow = ServiceRegistry.findWorkflow(id)
        if (workflow == null) {
            // Set before responding so the error body is sent as 404.
            call.response.status(HttpStatusCode.NotFound)
            call.respond(
                ApiResponse.error<HlwExecutionListResponse>(
                    ApiError(code = "NOT_FOUND", message = "Workflow not found: $id")
                )
            )
            // Stops here so the success response is never also sent.
            return
        }

        // Total is this list's size, so three executions give total 3 and three summaries.
        val executions = ServiceRegistry.getExecutions(id)
        call.respond(
            ApiResponse.success(
                HlwExecutionListResponse(
                    executions = executions.map { exec ->
                        HlwExecutionSummary(
                            executionId = exec.executionId,
                            hlwId = exec.workflowId,
                            status = exec.result.status.name,
                            duration = exec.result.totalDurationMs,
                            executedAt = exec.startedAt
                        )
                    },
                    total = executions.size
                )
            )
        )
    }
}
