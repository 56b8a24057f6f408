/*
 * Serves a project's status, today's request count, a per-day request series and audit statistics
 * as Ktor GET handlers. Each handler starts with requireProjectMember, and a null result ends it.
 * The usage and stats handlers then read the audit log from ServiceRegistry and answer 503 with
 * AUDIT_UNAVAILABLE when it is null. A day's count is the difference between two
 * countProjectRequests calls at consecutive UTC midnights.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.dto.audit.AuditStatsResponse
import io.soltemex.server.dto.audit.toResponse
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Usage Routes - status, usage, daily usage, stats
 */
object UsageRoutes {

    /**
     * Upper bound for the days query parameter, so one daily request makes at most 365 pairs of
     * count calls.
     */
    private const val MAX_USAGE_DAYS = 365

    fun Route.registerRoutes() {
        get {
            // A null context means the caller was rejected, and return@get leaves this handler
            // without sending another response.
            val context = requireProjectMember() ?: return@get
            call.respond(
                ApiResponse.success(
                    mapOf(
                        "status" to "operational",
                        "version" to "0.1.0",
                        "projectId" to context.projectId.toString()
                    )
                )
            )
        }

        get("/usage") {
            val context = requireProjectMember() ?: return@get
            val auditLog = ServiceRegistry.auditLog
            if (auditLog != null) {
                val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
                val dayStart = today.atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
                val tomorrow = today.plusDays(1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
                // With today's midnight and tomorrow's midnight as the two instants, the
                // difference is the count for the current UTC day only.
                val count = auditLog.countProjectRequests(context.projectId, dayStart) - auditLog.countProjectRequests(context.projectId, tomorrow)
                val todayStr = today.toString()
                call.respond(
                    ApiResponse.success(
                        mapOf(
                            "count" to count,
                            "limit" to 0,
                            "current" to count,
                            "date" to todayStr
                        )
                    )
                )
            } else {
                // The status is set before respond so the error body goes out with 503.
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ApiResponse.error(ApiError("AUDIT_UNAVAILABLE", "Audit store not initialized")))
            }
        }

        get("/usage/daily") {
            val context = requireProjectMember() ?: return@get
            val auditLog = ServiceRegistry.auditLog
            if (auditLog != null) {
                // A missing or non-numeric days gives 7, and anything above 365 becomes 365. Zero
                // or a negative number gives an empty range, so data is [].
                val days = (call.request.queryParameters["days"]?.toIntOrNull() ?: 7).coerceAtMost(MAX_USAGE_DAYS)
                val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
                // For days=3, daysAgo runs 0, 1, 2, which is today, yesterday and the day before.
                // The reversed list puts the oldest date first.
                val data = (0 until days).map { daysAgo ->
                    val date = today.minusDays(daysAgo.toLong())
                    val dayStart = date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
                    val nextDay = date.plusDays(1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
                    val dayCount = auditLog.countProjectRequests(context.projectId, dayStart) - auditLog.countProjectRequests(context.projectId, nextDay)
                    val dateStr = date.toString()
                    mapOf("date" to dateStr, "count" to dayCount)
                }.reversed()
                val jsonResponse = data.joinToString(",", "[", "]") { map ->
                    io.soltemex.server.routes.ManageRoutes.mapToJson(map)
                }
                call.respondText("""{"success":true,"data":$jsonResponse,"error":null}""", io.ktor.http.ContentType.Application.Json)
            } else {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ApiResponse.error<Unit>(ApiError("AUDIT_UNAVAILABLE", "Audit store not initialized")))
            }
        }

        get("/stats") {
            // The context is not used here; only the membership check matters.
            requireProjectMember() ?: return@get
            val auditLog = ServiceRegistry.auditLog
            if (auditLog != null) {
                val stats = auditLog.stats()
                call.respond(ApiResponse.success(stats.toResponse()))
            } else {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ApiResponse.error<AuditStatsResponse>(ApiError("AUDIT_UNAVAILABLE", "Audit store not initialized")))
            }
        }
    }
}
