/*
 * Runs a stored workflow for the signed-in user, answering early with 429, 404 or 503 when the
 * daily quota is spent, the workflow is not visible to the caller, or no runner exists for the
 * caller's owner id and project. Only after those checks is the request body read, a role chosen
 * and service profiles built from the owner's stored credentials. The workflow is then either
 * executed directly or run with correction, with any corrected workflow saved back. Every
 * completed run is stored as an execution record and, when an audit log exists, as an audit event
 * before the response goes out.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.soltemex.audit.AuditAction
import io.soltemex.audit.AuditEventFactory
import io.soltemex.governor.ServiceCredentials
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.HlwExecutionResult
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwExecuteRequest
import io.soltemex.server.dto.hlw.HlwExecutionResponse
import io.soltemex.server.quota.QuotaChecker
import io.soltemex.server.registry.ExecutionRecord
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.schedule.Telemetry

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs a stored workflow on behalf of the authenticated user and records the execution.
 */
internal class WorkflowRunHandler {

    /**
     * The non-null assertions throw if the route has no "id" parameter or the call carries no
     * UserPrincipal.
     */
    suspend fun create(call: ApplicationCall) {
        val workflowId = call.parameters["id"]!!
        val principal = call.principal<UserPrincipal>()!!

        // Quota check (daily request limit)
        val acceptLang = call.request.headers["Accept-Language"]
        // "ko-KR" gives true; a missing header makes the safe call null, and null == true is
        // false.
        val isKo = acceptLang?.startsWith("ko") == true
        val quotaDecision = QuotaChecker.checkDailyRequests(
            memberId = principal.userId,
            projectId = principal.projectId,
            store = ServiceRegistry.platformStore,
            audit = ServiceRegistry.auditLog,
            korean = isKo
        )
        if (!quotaDecision.allowed) {
            // The checker's own message wins; the fallback text follows the language chosen from
            // Accept-Language.
            call.respond(HttpStatusCode.TooManyRequests, ApiResponse.error<HlwExecutionResponse>(
                ApiError("RATE_LIMIT_EXCEEDED", quotaDecision.error ?: if (isKo) "일일 요청 한도 초과" else "Daily request limit exceeded")
            ))
            return
        }

        // Another user's private workflow answers 404, as the detail route does
        val wfEntry = ServiceRegistry.findWorkflow(workflowId, principal.projectId)?.takeIf { WorkflowRoutes.isVisibleTo(it, principal) }
        if (wfEntry == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error<HlwExecutionResponse>(
                ApiError("NOT_FOUND", "Workflow not found: $workflowId")
            ))
            return
        }

        // Resolve owner-isolated runner at execution time
        val ownerId = principal.userId.toLongOrNull()
        // ownerId is null when userId is not numeric ("abc".toLongOrNull()), and that null is
        // passed to the runner lookup as is.
        val executor = ServiceRegistry.runnerFor(ownerId, principal.projectId)
        if (executor == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<HlwExecutionResponse>(
                ApiError("LLM_UNAVAILABLE", "HLW Runner not available (no LLM provider)")
            ))
            return
        }

        val request = call.receive<HlwExecuteRequest>()
        // A requested role is honoured only if the principal holds it: with roles [OPERATOR,
        // VIEWER], a request for "ADMIN" falls back to OPERATOR, and a principal with no roles
        // gets the literal "OPERATOR".
        val role = request.role?.takeIf { it in principal.roles }
            ?: principal.roles.firstOrNull()
            ?: "OPERATOR"

        // [TELEMETRY] Track workflow run
        Telemetry.trackEvent("workflow_run", mapOf(
            "workflowId" to workflowId,
            "workflowName" to wfEntry.workflow.name
        ))

        // Build serviceProfiles from owner's persisted credentials
        val serviceProfiles = mutableMapOf<String, ServiceProfile>()
        // Any exception while loading credentials is logged and dropped, so the run goes ahead
        // with whatever profiles were built before the failure.
        try {
            val credRepo = ServiceRegistry.credentialRepository
            // With no repository or a non-numeric owner id, no profiles are built at all.
            if (credRepo != null && ownerId != null) {
                val entries = credRepo.list(ownerId, principal.projectId)
                for (entry in entries) {
                    // Entries whose stored data cannot be loaded are skipped.
                    val data = credRepo.loadData(entry.id) ?: continue
                    val name = entry.serviceName
                    if (name.isNotBlank()) {
                        // Keys are lowercased, so "Jira" and "jira" collide and the later entry
                        // replaces the earlier one; baseUrl falls back to "host" and then to an
                        // empty string.
                        serviceProfiles[name.lowercase()] = ServiceProfile(
                            domain = name.lowercase(),
                            baseUrl = data["baseUrl"] ?: data["host"] ?: "",
                            authEndpoint = data["authEndpoint"] ?: "/api/auth/login",
                            credentials = ServiceCredentials(
                                username = data["username"] ?: "",
                                password = data["password"] ?: "",
                                role = data["role"]
                            )
                        )
                        println("[HLW-ROUTES] Loaded credential: ${name.lowercase()}")
                    }
                }
            }
        } catch (e: Exception) {
            println("[HLW-ROUTES] ServiceProfile build failed: ${e.message}")
        }

        // The start time is taken before execution as an ISO-8601 UTC string.
        val startedAt = Instant.now().toString()
        // These vals are declared without values and assigned exactly once in each branch below.
        val executionResult: HlwExecutionResult
        val auditPath: String
        val auditWorkflow: HlwWorkflow
        if (!request.fix) {
            // Direct execution
            executionResult = executor.execute(
                workflow = wfEntry.workflow,
                initialContext = request.variables.mapValues { JsonPrimitive(it.value) },
                requesterId = principal.userId,
                requesterRole = role,
                serviceProfiles = serviceProfiles
            )
            auditPath = "DIRECT_HLW"
            auditWorkflow = wfEntry.workflow
        } else {
            // Execution with auto-correction (fix=true); a corrected workflow is saved back
            val runResult = executor.run(
                workflow = wfEntry.workflow,
                initialContext = request.variables.mapValues { JsonPrimitive(it.value) },
                requesterId = principal.userId,
                requesterRole = role,
                serviceProfiles = serviceProfiles
            )
            // A null workflow means nothing was corrected, so the stored entry is left unchanged.
            val correctedWorkflow = runResult.workflow
            if (correctedWorkflow != null) {
                // The JSON is regenerated from the corrected model so the saved entry's two forms
                // match.
                val updatedEntry = wfEntry.copy(
                    workflow = correctedWorkflow,
                    workflowJson = HlwParser.toJson(correctedWorkflow)
                )
                ServiceRegistry.saveWorkflow(updatedEntry)
                println("[HLW-FIX] Workflow $workflowId auto-fixed and saved (${runResult.fixes.size} fixes)")
            }
            executionResult = runResult.result
            auditPath = "DIRECT_HLW_FIX"
            // The audit event describes the corrected workflow when one exists.
            auditWorkflow = correctedWorkflow ?: wfEntry.workflow
        }

        // Each run gets a fresh random UUID, so repeated runs of one workflow never share an id.
        val record = ExecutionRecord(
            executionId = UUID.randomUUID().toString(),
            workflowId = workflowId,
            result = executionResult,
            startedAt = startedAt
        )
        // The record is stored before auditing, and audit errors are caught below, so a failed
        // audit still leaves the execution saved.
        ServiceRegistry.saveExecution(record)

        // [AUDIT] Record execution result
        try {
            val auditLog = ServiceRegistry.auditLog
            if (auditLog != null) {
                // The workflow's own project is preferred, and the caller's project is used only
                // when it is null.
                val projectId = wfEntry.projectId ?: principal.projectId
                val auditEvent = AuditEventFactory.create(
                    result = executionResult,
                    workflow = auditWorkflow,
                    action = AuditAction.DIRECT_HLW_API,
                    userId = principal.userId,
                    userRole = role,
                    channel = auditPath,
                    projectId = projectId
                )
                auditLog.record(auditEvent)
            }
        } catch (e: Exception) {
            // The tag matches the audit channel chosen above.
            val tag = if (!request.fix) "DIRECT_HLW_API" else "DIRECT_HLW_FIX"
            println("[AUDIT] Failed to record $tag: ${e.message}")
        }

        // The response is built from the stored record and is sent with the default 200 status.
        call.respond(ApiResponse.success(WorkflowRoutes.toExecutionResponse(record)))
    }
}
