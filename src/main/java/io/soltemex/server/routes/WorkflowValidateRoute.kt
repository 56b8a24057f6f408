/*
 * Checks an already registered workflow by parsing and validating its stored JSON, and reports the
 * outcome. The id from the path is looked up in ServiceRegistry, and an unknown id gets a 404 with
 * NOT_FOUND. Otherwise HlwParser.parseAndValidate runs on entry.workflowJson, and each result case
 * is mapped to an HlwValidateResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.parser.ParseResult
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwValidateResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Workflow validation route.
 *
 * Validates an existing registered workflow by id.
 */
object WorkflowValidateRoute {

    suspend fun PipelineContext<Unit, ApplicationCall>.process() {
        val id = call.parameters["id"]!!

        val entry = ServiceRegistry.findWorkflow(id)
        if (entry == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error<HlwValidateResponse>(ApiError("NOT_FOUND", "Workflow not found: $id")))
            return
        }

        // All three outcomes reply with ApiResponse.success and the default status, so an invalid
        // workflow is reported through valid = false and errors, not through an error envelope.
        when (val result = HlwParser.parseAndValidate(entry.workflowJson)) {
            is ParseResult.ParseSuccess -> {
                call.respond(ApiResponse.success(HlwValidateResponse(valid = true)))
            }
            is ParseResult.ParseFailure -> {
                // A parse failure carries one message, so errors always has exactly one entry
                // here.
                call.respond(ApiResponse.success(HlwValidateResponse(
                    valid = false,
                    errors = listOf(result.message)
                )))
            }
            is ParseResult.ValidationFailure -> {
                // Each validation issue becomes one error string in the same order, so two issues
                // give a two-element errors list.
                call.respond(ApiResponse.success(HlwValidateResponse(
                    valid = false,
                    errors = result.issues.map { it.message }
                )))
            }
        }
    }
}
