/*
 * Handles a request to replace a stored workflow definition. The entry is looked up within the
 * caller's project and membership (404 otherwise), then ownership is checked (403), and only after
 * both checks is the body read. The submitted text is parsed and validated: success stores an
 * updated copy of the entry and returns its detail view, while parse or validation failures answer
 * 400 with their own error codes.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.parser.ParseResult.ParseFailure
import io.soltemex.hlw.parser.ParseResult.ParseSuccess
import io.soltemex.hlw.parser.ParseResult.ValidationFailure
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwWorkflowDetailResponse
import io.soltemex.server.dto.hlw.HlwWorkflowUpdateRequest
import io.soltemex.server.registry.ServiceRegistry

/**
 * Replaces the workflow definition of the entry with the path parameter "id"; only its owner may do so.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.workflowUpdateRoute() {
    val principal = call.principal<UserPrincipal>()!!
    val id = call.parameters["id"]!!
    // 호출자의 프로젝트로 한정: API 키는 그 프로젝트, 프로젝트의 워크플로우는 그 멤버에게만 (아니면 404)
    val entry = ServiceRegistry.findWorkflow(id, principal.projectId)?.takeIf { WorkflowRoutes.isInMemberProject(it, principal) }
        ?: return call.respond(HttpStatusCode.NotFound, ApiResponse.error<HlwWorkflowDetailResponse>(
            ApiError("NOT_FOUND", "Workflow not found: $id")
        ))

    // Ownership check
    val ownerId = entry.ownerId
    // An entry with no ownerId passes this check for any caller who got this far. A non-numeric
    // userId becomes null, so owner 7 with userId "abc" gets 403.
    if (ownerId != null && ownerId != principal.userId.toLongOrNull()) {
        return call.respond(HttpStatusCode.Forbidden, ApiResponse.error<HlwWorkflowDetailResponse>(
            ApiError("NOT_OWNER", "Only the owner can update this workflow")
        ))
    }

    val request = call.receive<HlwWorkflowUpdateRequest>()

    when (val parseResult = HlwParser.parseAndValidate(request.workflow)) {
        is ParseSuccess -> {
            // The parsed form and the raw request text are stored together, so both describe the
            // same submission.
            val updated = entry.copy(
                workflow = parseResult.workflow,
                workflowJson = request.workflow
            )
            ServiceRegistry.saveWorkflow(updated)
            call.respond(ApiResponse.success(WorkflowRoutes.toWorkflowDetailResponse(updated)))
        }
        is ParseFailure -> {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<HlwWorkflowDetailResponse>(
                ApiError("PARSE_ERROR", parseResult.message)
            ))
        }
        is ValidationFailure -> {
            // Each validation issue becomes one message, and all of them are joined with "; " into
            // a single error text.
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<HlwWorkflowDetailResponse>(
                ApiError("VALIDATION_ERROR", parseResult.issues.joinToString("; ") { with(ValidationErrorFormatter) { it.toMessage() } })
            ))
        }
    }
}
