/*
 * Exposes an authenticated POST endpoint that runs one of the caller's project workflows with data
 * from the request body. The handler looks up the workflow and a runner through ServiceRegistry,
 * using the caller's identity and project. If either is missing, it returns 404 or 503 before
 * reading the body. Otherwise it executes the workflow, saves an ExecutionRecord under a fresh
 * UUID, writes an audit event, and replies with a summary of the run.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.WebhookTriggerRequest
import io.soltemex.server.dto.platform.WebhookTriggerResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.audit.AuditAction
import io.soltemex.audit.AuditEventFactory
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ExecutionRecord
import io.soltemex.server.registry.ServiceRegistry
import java.time.Instant
import java.util.UUID

/**
 * WebhookRoutes - Webhook Trigger
 *
 * POST /webhooks/{workflowId}/trigger — Execute a registered workflow via webhook
 */
object WebhookRoutes {
fun register(route: Route) = webhookRoutes(route)

fun webhookRoutes(route: Route) {
    route.route("/webhooks") {
        // Tries the JWT provider first and then the API-key provider, and the first one that
        // succeeds admits the caller. The handler's `!!` on the principal relies on both providers
        // yielding a UserPrincipal.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            post("/{workflowId}/trigger") {
                // The route template always supplies this parameter, so the `!!` cannot fail here.
                val workflowId = call.parameters["workflowId"]!!

                // ── 1. Lookup workflow ───────────────────────────
                val entry = ServiceRegistry.findWorkflow(workflowId, call.principal<UserPrincipal>()!!.projectId)
                // The lookup is scoped to the caller's project, so a workflow from another project
                // also produces this 404.
                if (entry == null) {
                    call.respond(
                        HttpStatusCode.NotFound,
                        ApiResponse.error<WebhookTriggerResponse>(
                            ApiError("NOT_FOUND", "Workflow not found: $workflowId")
                        )
                    )
                    return@post
                }

                // ── 2. Get runner ────────────────────────────────
                val principal = call.principal<UserPrincipal>()!!
                // A user id that is not numeric becomes null rather than failing, and runnerFor
                // receives that null.
                val userId = principal.userId.toLongOrNull()
                val runner = ServiceRegistry.runnerFor(userId, principal.projectId)
                // No runner means nothing can execute, so the endpoint answers 503 and never reads
                // the body.
                if (runner == null) {
                    call.respond(
                        HttpStatusCode.ServiceUnavailable,
                        ApiResponse.error<WebhookTriggerResponse>(
                            ApiError("LLM_UNAVAILABLE", "HLW Runner not available")
                        )
                    )
                    return@post
                }

                // ── 3. Parse trigger request ─────────────────────
                val request = call.receive<WebhookTriggerRequest>()

                // ── 4. Execute workflow ───────────────────────────
                val startedAt = Instant.now().toString()
                // Each value in the request data is wrapped as a JsonPrimitive to form the initial
                // context. The requester role is fixed to OPERATOR whatever the caller's own role
                // is.
                val state = runner.execute(
                    workflow = entry.workflow,
                    initialContext = request.data.mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) },
                    requesterId = principal.userId,
                    requesterRole = "OPERATOR"
                )

                // ── 5. Store execution record ────────────────────
                val executionId = UUID.randomUUID().toString()
                // This timestamp is taken after execute returns, so it marks completion, while
                // startedAt marks the start.
                val executedAt = Instant.now().toString()
                // The record is saved before auditing, so an audit failure still leaves the
                // execution stored.
                ServiceRegistry.saveExecution(
                    ExecutionRecord(
                        executionId = executionId,
                        workflowId = workflowId,
                        result = state,
                        startedAt = startedAt
                    )
                )

                // ── 6. Audit ─────────────────────────────────────
                try {
                    // With no audit log configured, the safe call skips recording entirely. A null
                    // request source yields the channel "webhook:unknown".
                    ServiceRegistry.auditLog?.record(
                        AuditEventFactory.create(
                            result = state,
                            workflow = entry.workflow,
                            action = AuditAction.WEBHOOK_TRIGGER,
                            userId = principal.userId,
                            userRole = "OPERATOR",
                            channel = "webhook:${request.source ?: "unknown"}",
                            projectId = principal.projectId,
                        )
                    )
                } catch (e: Exception) {
                    // Audit errors are only printed, so the caller still receives the success
                    // response.
                    println("[AUDIT] Failed to record WEBHOOK_TRIGGER: ${e.message}")
                }

                // ── 7. Respond ───────────────────────────────────
                call.respond(
                    ApiResponse.success(
                        WebhookTriggerResponse(
                            executionId = executionId,
                            workflowId = workflowId,
                            status = state.status.name,
                            stepsCompleted = state.nodeRecords.size,
                            durationMillis = state.totalDurationMs,
                            executedAt = executedAt
                        )
                    )
                )
            }
        }
    }
}
}
