package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.normalize.HlwNormalizer
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.validation.ValidationIssue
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

        // The auto-fix corrects variable references (HlwNormalizer); validation runs on the result.
        val normalized = if (autoFix) {
            HlwNormalizer.normalize(entry.workflow).takeIf { it.corrections.isNotEmpty() }
        } else null
        val issues = WorkflowValidator.validate(normalized?.workflow ?: entry.workflow)
        val result = InspectResult(
            issues.isEmpty(), issues, emptyList(), normalized?.workflow,
            normalized?.corrections.orEmpty().map { "${it.nodeId}.${it.field}: ${it.from} -> ${it.to}" }
        )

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
                errors = result.errors.map { HlwInspectIssue("VALIDATION_ERROR", it.message, "ERROR", it.path) },
                warnings = result.warnings.map { HlwInspectIssue("VALIDATION_WARNING", it.message, "WARNING", it.path) },
                fixed = result.workflow != null,
                workflowJson = result.workflow?.let { HlwParser.toJson(it) },
                fixes = result.fixes,
                processingTimeMs = processingTime
            )
        ))
    }
}

/**
 * Validation of one saved workflow: issues found (validation reports errors only), and the
 * auto-fixed workflow with its fixes when the auto-fix changed anything.
 */
private class InspectResult(
    val valid: Boolean,
    val errors: List<ValidationIssue>,
    val warnings: List<ValidationIssue>,
    val workflow: HlwWorkflow?,
    val fixes: List<String>
)
