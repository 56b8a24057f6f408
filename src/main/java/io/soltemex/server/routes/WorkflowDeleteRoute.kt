/*
 * Deletes a workflow by its id path parameter through ServiceRegistry and answers with an
 * ApiResponse: success carrying the id and true, or 404 with a NOT_FOUND error.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwDeleteResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Removes the workflow with the path parameter "id", answering 404 when there is none.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.workflowDeleteRoute() {
    val id = call.parameters["id"]!!
    // The Boolean from remove picks the branch, so the success body always carries true.
    if (ServiceRegistry.remove(id)) {
        call.respond(ApiResponse.success(HlwDeleteResponse(id, true)))
    } else {
        call.respond(HttpStatusCode.NotFound, ApiResponse.error<HlwDeleteResponse>(
            ApiError("NOT_FOUND", "Workflow not found: $id")
        ))
    }
}
