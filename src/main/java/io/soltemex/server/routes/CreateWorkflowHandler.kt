/*
 * Handles a request to create a workflow for the caller's project. It checks write membership
 * first, then the workflow quota, and only then reads the request body. It parses and validates
 * the HLW text, turns parse or validation failures into 400 errors, and otherwise stores a
 * WorkflowEntry in ServiceRegistry. It answers 201 with a summary built from that stored entry.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.parser.ParseResult
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwWorkflowCreateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry

class CreateWorkflowHandler {

    suspend fun create(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {

        val call = context.call

        // Requires write access to the project; on a null result the handler stops here without
        // doing anything further.
        val ctx = AuthChecks.requireProjectMember(context, write = true) ?: return

        // 워크플로우 개수 제한 사전 검사
        val limitCheck = CommunityLimits.checkWorkflowLimit(ServiceRegistry.listWorkflows().size)
        // The quota is checked against the size of listWorkflows() called with no arguments, so
        // the body is never read when the limit is hit; the 402 carries the limit's own code and
        // message.
        if (!limitCheck.allowed) {
            call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error<HlwWorkflowResponse>(
                ApiError(code = limitCheck.code, message = limitCheck.message)
            ))
            return
        }

        // The body is read only after the auth and quota checks pass.
        val request = call.receive<HlwWorkflowCreateRequest>()

        // 1. Parse HLW
        when (val result = HlwParser.parseAndValidate(request.workflow)) {
            is ParseResult.ParseFailure -> {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiResponse.error<HlwWorkflowResponse>(
                        ApiError(
                            code = "PARSE_ERROR",
                            message = result.message
                        )
                    )
                )
                return
            }

            is ParseResult.ValidationFailure -> {
                // Each issue is passed through ValidationMessageMapper and joined with "; ", so
                // two issues mapped to "a" and "b" give "a; b".
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiResponse.error<HlwWorkflowResponse>(
                        ApiError(
                            code = "VALIDATION_ERROR",
                            message = result.issues.joinToString("; ", transform = ValidationMessageMapper::mapMessage)
                        )
                    )
                )
                return
            }

            is ParseResult.ParseSuccess -> {
                val workflow = result.workflow

                // 2. Register — visibility 는 PRIVATE / PROJECT 만 허용, 그 외는 PRIVATE.
                val projectId = ctx.projectId
                // A user id that is not a whole number leaves ownerId null.
                val ownerId = ctx.principal.userId.toLongOrNull()
                // The value is uppercased before it is checked, so "project" is stored as
                // "PROJECT", while "public" or a missing value become "PRIVATE".
                val requestedVisibility = request.visibility?.uppercase()
                    ?.takeIf { it in listOf("PRIVATE", "PROJECT") }
                    ?: "PRIVATE"
                // The raw request text is stored alongside the parsed workflow, and the id comes
                // from the workflow itself; createdAt is an ISO-8601 UTC timestamp string from
                // Instant.
                val entry = io.soltemex.server.registry.WorkflowEntry(
                    id = workflow.id,
                    workflow = workflow,
                    workflowJson = request.workflow,
                    createdAt = java.time.Instant.now().toString(),
                    projectId = projectId,
                    ownerId = ownerId,
                    visibility = requestedVisibility
                )
                // The entry is saved before any response is sent, so a client that sees 201 can
                // already list the workflow.
                ServiceRegistry.saveWorkflow(entry)

                // origin, projectName, ownerAlias and updatedAt are not set above; they are read
                // back from the entry, so they carry whatever WorkflowEntry gives them.
                val response = HlwWorkflowResponse(
                    id = workflow.id,
                    name = workflow.name,
                    description = workflow.description,
                    version = workflow.version,
                    nodeCount = workflow.nodes.size,
                    createdAt = entry.createdAt,
                    visibility = entry.visibility,
                    ownerId = entry.ownerId,
                    origin = entry.origin,
                    projectName = entry.projectName,
                    ownerAlias = entry.ownerAlias,
                    updatedAt = entry.updatedAt
                )

                call.respond(
                    HttpStatusCode.Created,
                    ApiResponse.success(response)
                )
            }
        }
    }
}
