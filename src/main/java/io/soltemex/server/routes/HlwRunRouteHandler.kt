/*
 * Runs a stored workflow for the signed-in user: it checks the daily request quota, loads a
 * workflow the caller may see, picks a runner and a role, builds per-service profiles from the
 * user's stored credentials, then executes it. With fix set, the runner's fixing run is used and
 * any workflow it returns is saved back to the registry. Each run that reaches execution is saved
 * as an execution record and audited, and that record becomes the response. The quota, visibility
 * and runner checks respond before the body is read.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.reflect.typeInfo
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
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs a registered HLW workflow directly.
 * Body: { role, variables?, fix? }
 *
 * Loads the workflow from the registry and executes it via HlwRunner.
 * fix=true routes through the fixing run and persists any auto-fixed
 * workflow back to the registry.
 */
internal class HlwRunRouteHandler {

    /**
     * Each failure path sets a status, sends an ApiResponse error and returns, so no later step
     * runs.
     */
    suspend fun runPipeline(call: ApplicationCall) {
        val id = call.parameters["id"]!!
        val principal = call.authentication.principal<UserPrincipal>()!!
        // Only the start of the whole header is tested, so "ko-KR" gives true, while
        // "en-US,ko;q=0.8" or a missing header gives false.
        val isKo = call.request.headers["Accept-Language"]?.startsWith("ko") == true

        val reqCheck = QuotaChecker.checkDailyRequests(
            principal.userId, principal.projectId,
            ServiceRegistry.platformStore,
            ServiceRegistry.auditLog, isKo
        )
        if (!reqCheck.allowed) {
            call.response.status(HttpStatusCode.TooManyRequests)
            // The checker's own message wins, and the localized fallback is used only when it
            // gives none.
            call.respond(ApiResponse.error<HlwExecutionResponse>(ApiError(code = "RATE_LIMIT_EXCEEDED", message = reqCheck.error ?: if (isKo) "일일 요청 한도 초과" else "Daily request limit exceeded")))
            return
        }

        // Another user's private workflow answers 404, as the detail route does
        val entry = ServiceRegistry.findWorkflow(id, principal.projectId)?.takeIf { WorkflowRoutes.isVisibleTo(it, principal) } ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.error<HlwExecutionResponse>(ApiError("NOT_FOUND", "Workflow not found: $id")))
            return
        }

        // A non-numeric user id becomes null. It is still passed to runnerFor, and it also skips
        // the credential lookup below.
        val userIdLong = principal.userId.toLongOrNull()
        val runner = ServiceRegistry.runnerFor(userIdLong, principal.projectId)
            ?: run {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ApiResponse.error<HlwExecutionResponse>(ApiError("LLM_UNAVAILABLE", "HLW Runner not available (no LLM provider)")))
                return
            }

        // An empty body gives null and is rejected with the same exception type as content that
        // cannot be converted.
        val request = call.receiveNullable<HlwExecuteRequest>()
            ?: throw CannotTransformContentToTypeException(
                typeInfo<HlwExecuteRequest>().kotlinType!!
            )
        val requestedRole = request.role
        // The requested role must match a granted role, ignoring case, and the granted spelling is
        // kept. For example, "admin" against granted "ADMIN" runs as "ADMIN".
        val role = if (requestedRole != null) {
            principal.roles.firstOrNull { it.equals(requestedRole, ignoreCase = true) } ?: run {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.error<HlwExecutionResponse>(ApiError("FORBIDDEN", "Role not granted: $requestedRole")))
                return
            }
        } else {
            // Without a requested role, the first granted role is used, or "OPERATOR" when the
            // principal has none.
            principal.roles.firstOrNull() ?: "OPERATOR"
        }

        // Build service profiles from the user's stored credentials
        val serviceProfiles = mutableMapOf<String, ServiceProfile>()
        // Any exception here is logged and the run goes on with whatever profiles were built up to
        // that point.
        try {
            val credRepo = ServiceRegistry.credentialRepository
            if (credRepo != null && userIdLong != null) {
                val allCreds = credRepo.list(userIdLong, principal.projectId)
                for (cred in allCreds) {
                    // Credentials whose data cannot be loaded are skipped.
                    val data = credRepo.loadData(cred.id) ?: continue
                    // Keys are lowercased, so two credentials differing only in case share one
                    // entry, and the later one in list order replaces the earlier.
                    val name = cred.serviceName.lowercase()
                    if (name.isBlank()) continue
                    // The base URL comes from "baseUrl", then "host", and is empty when neither is
                    // present.
                    val baseUrl = data["baseUrl"] ?: data["host"] ?: ""
                    val authEndpoint = data["authEndpoint"] ?: "/api/auth/login"
                    val username = data["username"] ?: ""
                    val password = data["password"] ?: ""
                    serviceProfiles[name] = ServiceProfile(
                        domain = name,
                        baseUrl = baseUrl,
                        authEndpoint = authEndpoint,
                        credentials = ServiceCredentials(
                            username = username, password = password, role = data["role"]
                        )
                    )
                }
            }
        } catch (e: Exception) {
            println("[HLW-RUN] ServiceProfile build failed: ${e.message}")
        }

        // Taken before execution, so the recorded start comes before the run.
        val startedAt = Instant.now().toString()
        val finalResult: HlwExecutionResult
        val effectiveWorkflow: HlwWorkflow
        val auditAction: String

        if (request.fix) {
            // fix=true → persist fixed workflow
            val fixResult = runner.run(
                workflow = entry.workflow,
                initialContext = request.variables.mapValues { JsonPrimitive(it.value) },
                requesterId = principal.userId,
                requesterRole = role,
                serviceProfiles = serviceProfiles
            )
            val fixedWorkflow = fixResult.workflow
            // The workflow is written back only when the fixing run returns one. The copy keeps
            // the entry's other fields and replaces both the parsed workflow and its JSON, so the
            // two stay in step.
            if (fixedWorkflow != null) {
                val json = HlwParser.toJson(fixedWorkflow)
                val updated = entry.copy(
                    workflow = fixedWorkflow,
                    workflowJson = json
                )
                ServiceRegistry.saveWorkflow(updated)
                println("[HLW-FIX] Workflow ${entry.id} auto-fixed via /run (${fixResult.fixes.size} fixes)")
            }
            finalResult = fixResult.result
            // The audit event then describes the fixed workflow when there is one, otherwise the
            // stored one.
            effectiveWorkflow = fixedWorkflow ?: entry.workflow
            auditAction = "DIRECT_HLW_FIX"
        } else {
            // Direct execution
            finalResult = runner.execute(
                workflow = entry.workflow,
                initialContext = request.variables.mapValues { JsonPrimitive(it.value) },
                requesterId = principal.userId,
                requesterRole = role,
                serviceProfiles = serviceProfiles
            )
            effectiveWorkflow = entry.workflow
            auditAction = "DIRECT_HLW"
        }

        // Each run gets a new random execution id, so repeated runs of one workflow are stored as
        // separate records.
        val record = ExecutionRecord(
            executionId = UUID.randomUUID().toString(),
            workflowId = entry.id,
            result = finalResult,
            startedAt = startedAt
        )
        ServiceRegistry.saveExecution(record)

        // Audit the direct execution
        try {
            val auditLog = ServiceRegistry.auditLog
            // When no audit log is configured, auditing is skipped. Failures are only logged and
            // do not change the response.
            if (auditLog != null) {
                // The action is the same for both paths, while channel tells them apart, and the
                // workflow's project wins over the caller's.
                val event = AuditEventFactory.create(
                    result = finalResult,
                    workflow = effectiveWorkflow,
                    action = AuditAction.DIRECT_HLW_API,
                    userId = principal.userId,
                    userRole = role,
                    channel = auditAction,
                    projectId = entry.projectId ?: principal.projectId
                )
                auditLog.record(event)
            }
        } catch (e: Exception) {
            println("[AUDIT] Failed to record /run${if (request.fix) " --fix" else ""}: ${e.message}")
        }

        // The response is built from the saved record, so it matches what was stored.
        call.respond(ApiResponse.success(WorkflowRoutes.toExecutionResponse(record)))
    }
}
