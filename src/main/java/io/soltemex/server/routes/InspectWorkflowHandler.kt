package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.validation.WorkflowValidator
import io.soltemex.server.dto.hlw.HlwInspectIssue
import io.soltemex.server.dto.hlw.HlwInspectResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Inspect a saved workflow for errors
 *
 * If auto-fixer makes changes, the workflow is updated and saved to the registry.
 */
class InspectWorkflowHandler {

    suspend fun handle(call: ApplicationCall) {
        val startTime = System.currentTimeMillis()
        val id = call.parameters["id"]!!

        val entry = ServiceRegistry.findWorkflow(id)
        if (entry == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(io.soltemex.server.dto.common.ApiResponse.error<HlwInspectResponse>(
                io.soltemex.server.dto.common.ApiError("NOT_FOUND", "Workflow not found: $id")
            ))
            return
        }

        // autoFix query parameter (default true)
        val autoFix = call.request.queryParameters["autoFix"]?.toBoolean() ?: true

        val result = WorkflowValidator.validate(entry.workflow, autoFix)

        // Update saved workflow if auto-fixer made changes
        val fixedWorkflow = result.workflow
        if (fixedWorkflow != null) {
            val updatedEntry = entry.copy(
                workflow = fixedWorkflow,
                workflowJson = HlwParser.toJson(fixedWorkflow)
            )
            ServiceRegistry.saveWorkflow(updatedEntry)
            println("[HLW-INSPECT] Workflow $id auto-fixed and saved (${result.fixes.size} fixes)")
        }

        val processingTime = System.currentTimeMillis() - startTime

        call.respond(io.soltemex.server.dto.common.ApiResponse.success(
            HlwInspectResponse(
                valid = result.valid,
                errors = result.errors.map { HlwInspectIssue(it.code, it.message, it.severity.name, it.path) },
                warnings = result.warnings.map { HlwInspectIssue(it.code, it.message, it.severity.name, it.path) },
                fixed = result.workflow != null,
                workflowJson = result.workflow?.let { HlwParser.toJson(it) },
                fixes = result.fixes,
                processingTimeMs = processingTime
            )
        ))
    }
}
