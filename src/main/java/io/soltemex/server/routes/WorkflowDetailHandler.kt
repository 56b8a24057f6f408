package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Returns the schedule details of the workflow whose id is given in the path.
 */
internal object WorkflowDetailHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        // The route must declare an id path segment; without it this throws instead of responding.
        val workflowId = call.parameters["id"]!!
        val store = ServiceRegistry.workflowStore

        // A null store means it is not registered, which is reported as 503 rather than as a
        // missing workflow.
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(
                ApiError("UNAVAILABLE", "Workflow store not available")
            ))
            return
        }

        // Lookup workflow record
        val record = store.findById(workflowId)
        if (record == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(
                ApiError("NOT_FOUND", "Workflow not found: $workflowId")
            ))
            return
        }

        // Build the JSON body by hand
        val responseJson = """{"success":true,"data":{"workflowId":"${jsonEscape(workflowId)}","workflowName":"${jsonEscape(record.name)}","cronExpression":${record.cronExpression?.let { "\"${jsonEscape(it)}\"" } ?: "null"},"scheduleEnabled":${record.scheduleEnabled},"lastScheduledRun":${record.lastScheduledRun ?: "null"}},"error":null}"""
        // Absent cronExpression and lastScheduledRun are written as JSON null, and
        // lastScheduledRun is emitted unquoted, as a bare value.
        call.respondText(responseJson, ContentType.Application.Json)
    }

    // Escapes backslashes, double quotes and control characters for use inside a JSON string literal
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
}
