/*
 * Serves the /workflows HTTP endpoints that create, list and read workflow definitions, all kept
 * in the shared ServiceRegistry. Creation checks the community workflow quota and normalises the
 * requested visibility. It then parses and validates the submitted text with HlwParser, and only
 * on success stores a WorkflowEntry owned by the caller. Both read endpoints pass each entry
 * through isVisibleTo before mapping it to a DTO, so the list and detail views apply the same
 * visibility rule. The mapping functions turn registry entries and execution records into API DTOs
 * and report most enum values as lowercased names.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.parser.ParseResult
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwExecutionResponse
import io.soltemex.server.dto.hlw.HlwNodeRecordDto
import io.soltemex.server.dto.hlw.HlwNodeSummary
import io.soltemex.server.dto.hlw.HlwWorkflowCreateRequest
import io.soltemex.server.dto.hlw.HlwWorkflowDetailResponse
import io.soltemex.server.dto.hlw.HlwWorkflowResponse
import io.soltemex.server.dto.hlw.WorkflowInputDto
import io.soltemex.server.dto.hlw.WorkflowOutputDto
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.registry.WorkflowEntry

/**
 * Workflow 라우트 모듈
 *
 * GET    /workflows        — 워크플로우 목록
 * POST   /workflows        — 워크플로우 생성 (JSON/YAML)
 * GET    /workflows/{id}   — 워크플로우 상세 (rawJson 포함)
 */
object WorkflowRoutes {
/**
 * Must be installed on a route inside Ktor authentication, because every handler reads the
 * principal with !! and throws when none is attached.
 */
fun register(route: Route) {
    with(route) {
        route("/workflows") {

            // ============================================
            // POST /workflows — 워크플로우 생성
            // ============================================
            post {
                val principal = call.principal<UserPrincipal>()!!
                // Community 정책: Workflow 등록 제한
                val quota = CommunityLimits.checkWorkflowLimit(ServiceRegistry.listWorkflows().size)
                // The quota check is given the count of all stored workflows, not only the
                // caller's. It runs before the body is read, so a rejected call never has its
                // payload received or parsed.
                if (!quota.allowed) {
                    call.respond(
                        HttpStatusCode(402, "Payment Required"),
                        ApiResponse.error<HlwWorkflowResponse>(ApiError(quota.code, quota.message))
                    )
                    // respond does not end the handler, so without this return the body would
                    // still be received and a second response attempted.
                    return@post
                }
                // The visibility derived below is uppercased and kept only when it is PRIVATE or
                // PROJECT. For example, "project" becomes PROJECT, while null, "public" or any
                // other value falls back to PRIVATE.
                val request = call.receive<HlwWorkflowCreateRequest>()

                // Virtual Visibility 검증
                val visibility = request.visibility
                    ?.uppercase()
                    ?.takeIf { it in listOf("PRIVATE", "PROJECT") }
                    ?: "PRIVATE"

                // parseAndValidate yields one of three results. Both failure kinds answer 400 and
                // store nothing, so the registry only ever holds workflows that parsed and
                // validated.
                when (val parseResult = HlwParser.parseAndValidate(request.workflow)) {
                    is ParseResult.ParseFailure -> {
                        call.respond(
                            HttpStatusCode.BadRequest,
                            ApiResponse.error<HlwWorkflowResponse>(ApiError("PARSE_ERROR", parseResult.message))
                        )
                    }
                    is ParseResult.ValidationFailure -> {
                        // All validation issues are folded into a single message, so issues "a"
                        // and "b" reach the client as "a; b".
                        call.respond(
                            HttpStatusCode.BadRequest,
                            ApiResponse.error<HlwWorkflowResponse>(ApiError(
                                "VALIDATION_ERROR",
                                parseResult.issues.joinToString("; ") { it.message }
                            ))
                        )
                    }
                    is ParseResult.ParseSuccess -> {
                        val wf = parseResult.workflow
                        // The entry id comes from the parsed workflow, not from the request, and
                        // the submitted text is kept verbatim for the detail view. ownerId is null
                        // when the caller's userId is not numeric, and an entry with a null
                        // ownerId passes isVisibleTo for every principal.
                        val entry = WorkflowEntry(
                            id = wf.id,
                            workflow = wf,
                            workflowJson = request.workflow,
                            createdAt = java.time.Instant.now().toString(),
                            ownerId = principal.userId.toLongOrNull(),
                            visibility = visibility
                        )
                        ServiceRegistry.saveWorkflow(entry)
                        // The 201 body uses the summary form, so it carries no rawJson.
                        call.respond(
                            HttpStatusCode.Created,
                            ApiResponse.success(toWorkflowResponse(entry))
                        )
                    }
                }
            }

            // ============================================
            // GET /workflows — 워크플로우 목록
            // ============================================
            get {
                val principal = call.principal<UserPrincipal>()!!
                // An entry is listed when it is PROJECT, has no owner, or is PRIVATE with an
                // ownerId equal to the caller's numeric userId. For example, a PRIVATE entry owned
                // by 7 is listed for userId "7" but not for "8" or "abc".
                call.respond(ApiResponse.success(
                    ServiceRegistry.listWorkflows()
                        .filter { isVisibleTo(it, principal) }
                        .map { toWorkflowResponse(it) }
                ))
            }

            // ============================================
            // GET /workflows/{id} — 워크플로우 상세
            // ============================================
            get("/{id}") {
                // An absent id throws IllegalArgumentException here instead of sending an error
                // body.
                val id = call.parameters["id"] ?: throw IllegalArgumentException("Missing id")
                val principal = call.principal<UserPrincipal>()!!
                // A workflow hidden from the caller gets the same 404 as an unknown id, so the two
                // cases look alike to the client. The elvis branch runs only when the lookup or
                // the visibility filter gives null, because respond inside let returns a non-null
                // Unit.
                ServiceRegistry.findWorkflow(id)?.takeIf { isVisibleTo(it, principal) }?.let { entry ->
                    call.respond(ApiResponse.success(toWorkflowDetailResponse(entry)))
                } ?: call.respond(
                    HttpStatusCode.NotFound,
                    ApiResponse.error<HlwWorkflowDetailResponse>(ApiError("NOT_FOUND", "Workflow not found: $id"))
                )
            }
        }
    }
}

// ============================================
// DTO 변환
// ============================================

fun isVisibleTo(entry: WorkflowEntry, principal: UserPrincipal): Boolean =
    entry.visibility != "PRIVATE" || entry.ownerId == null || entry.ownerId == principal.userId.toLongOrNull()

/** A project's workflow is changed by the project's members only; one without a project by anyone. */
fun isInMemberProject(entry: WorkflowEntry, principal: UserPrincipal): Boolean =
    entry.projectId == null || principal.userId.toLongOrNull()?.let { ServiceRegistry.platformStore?.hasProjectMember(entry.projectId, it) } == true

/**
 * Builds the summary form, which reports a node count instead of the nodes and leaves out rawJson,
 * inputs, outputs and trigger.
 */
fun toWorkflowResponse(entry: WorkflowEntry): HlwWorkflowResponse {
    return HlwWorkflowResponse(
        id = entry.id,
        name = entry.workflow.name,
        description = entry.workflow.description,
        version = entry.workflow.version,
        nodeCount = entry.workflow.nodes.size,
        createdAt = entry.createdAt,
        visibility = entry.visibility,
        ownerId = entry.ownerId,
        lastRunAt = entry.lastRunAt,
        lastRunStatus = entry.lastRunStatus,
        runCount = entry.runCount,
        tags = entry.tags
    )
}

/**
 * Builds the detail form. Node types and the trigger type appear as lowercased enum names, and
 * rawJson returns the workflow text exactly as it was submitted at creation.
 */
fun toWorkflowDetailResponse(entry: WorkflowEntry): HlwWorkflowDetailResponse {
    val wf = entry.workflow
    return HlwWorkflowDetailResponse(
        id = entry.id,
        name = wf.name,
        description = wf.description,
        version = wf.version,
        nodes = wf.nodes.map { node ->
            HlwNodeSummary(node.id, node.type.name.lowercase(), node.description)
        },
        inputs = wf.inputs.map { input ->
            WorkflowInputDto(input.name, input.type, input.description, input.required, input.defaultValue)
        },
        outputs = wf.outputs.map { output ->
            WorkflowOutputDto(output.name, output.type, output.description, output.sourceNode)
        },
        trigger = wf.trigger.type.name.lowercase(),
        createdAt = entry.createdAt,
        rawJson = entry.workflowJson,
        visibility = entry.visibility,
        ownerId = entry.ownerId,
        lastRunAt = entry.lastRunAt,
        lastRunStatus = entry.lastRunStatus,
        runCount = entry.runCount,
        tags = entry.tags
    )
}

/**
 * Maps a stored execution to its DTO. The overall status keeps its enum name unchanged, while node
 * types and node statuses are lowercased. Each node's outputJson is the output's toString, or null
 * when the node recorded no output.
 */
fun toExecutionResponse(
    record: io.soltemex.server.registry.ExecutionRecord
): HlwExecutionResponse {
    val r = record.result
    return HlwExecutionResponse(
        executionId = record.executionId,
        workflowId = record.workflowId,
        status = r.status.name,
        nodeResults = r.nodeRecords.map { nr ->
            HlwNodeRecordDto(
                nodeId = nr.nodeId,
                nodeType = nr.nodeType.name.lowercase(),
                status = nr.status.name.lowercase(),
                startedAt = nr.startedAt,
                endedAt = nr.endedAt,
                inputJson = nr.inputJson,
                outputJson = nr.output?.toString(),
                error = nr.errorMessage
            )
        },
        durationMs = r.totalDurationMs,
        variables = r.context.variables,
        outputJson = r.outputJson
    )
}
}
