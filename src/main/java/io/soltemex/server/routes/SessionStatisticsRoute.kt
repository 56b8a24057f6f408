/*
 * Serves an authenticated GET that sums token usage, cost and duration over the audit entries of a
 * session owned by the caller. After the ownership check, it queries the audit log with the
 * session id and a limit of 1000. It folds the entries into running totals and responds with one
 * statistics object.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.audit.AuditEntry
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.SessionStatisticsDto
import io.soltemex.server.registry.ServiceRegistry

/**
 * 세션의 Audit 기록 기반 비용/사용량 집계
 */
fun Route.sessionStatisticsRoute() {
    authenticate("auth-jwt") {
        get("/sessions/{id}/statistics") {
            val principal = call.principal<UserPrincipal>()!!
            val id = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

            if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, id)) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Not session owner")))
                return@get
            }

            // AuditLog에서 세션 관련 통계 집계
            val auditLog = ServiceRegistry.auditLog
            // If no audit log is registered, the list is empty and every total in the response is
            // zero.
            val auditEntries = auditLog?.query(AuditEntry(sessionId = id, limit = 1000)) ?: emptyList()

            var totalInputTokens = 0L
            var totalOutputTokens = 0L
            var totalCostUsd = 0.0
            var totalDurationMs = 0L
            var auditEntryCount = 0

            // Null token or cost fields count as zero. For example, entries with inputTokens 120
            // and null give a total of 120.
            for (entry in auditEntries) {
                totalInputTokens += entry.inputTokens ?: 0
                totalOutputTokens += entry.outputTokens ?: 0
                totalCostUsd += entry.costUsd ?: 0.0
                totalDurationMs += entry.durationMs
                auditEntryCount++
            }

            // executionCount is the number of audit entries returned by the query, not a separate
            // count of executions.
            call.respond(ApiResponse.success(SessionStatisticsDto(
                sessionId = id,
                executionCount = auditEntryCount,
                totalPromptTokens = totalInputTokens,
                totalCompletionTokens = totalOutputTokens,
                totalCostUsd = totalCostUsd,
                totalDurationMs = totalDurationMs
            )))
        }
    }
}
