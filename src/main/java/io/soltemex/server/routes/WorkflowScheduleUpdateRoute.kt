/*
 * Updates a workflow's schedule over HTTP. The handler runs a fixed chain of guards: schedule
 * quota, store availability, project-scoped visibility, then ownership. Each failing guard sets a
 * status, sends an ApiResponse error and returns early. After that it merges the optional
 * cronExpression and enabled fields from the JSON body with the stored record, checks the cron
 * field count and saves a copy with a fresh updatedAt. The success reply is a JSON envelope built
 * by hand.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Updates the cron expression and/or the enabled flag of a workflow's schedule. */
internal class WorkflowScheduleUpdateRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val limit = CommunityLimits.checkScheduleAccess()
        if (!limit.allowed) {
            call.response.status(HttpStatusCode(402, "Payment Required"))
            call.respond(ApiResponse.error(ApiError(limit.code, limit.message)))
            return
        }

        // The !! throws when the route supplies no id parameter.
        val id = call.parameters["id"]!!
        val store: WorkflowStore? = ServiceRegistry.workflowStore
        if (store == null) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ApiResponse.error(ApiError("UNAVAILABLE", "Workflow store not available")))
            return
        }

        // 호출자의 프로젝트로 한정: API 키는 그 프로젝트, 프로젝트의 워크플로우는 그 멤버에게만 (아니면 404)
        val principal = call.principal<UserPrincipal>()!!
        val userId = principal.userId.toLongOrNull()
        // Because && binds tighter than ||, a record with no projectId passes outright. Otherwise
        // the principal's projectId must be null or equal, and the platform store must confirm
        // membership. A non-numeric userId or a missing platformStore hides the record, which
        // leads to a 404.
        val record = store.findById(id)?.takeIf { r ->
            r.projectId == null || (principal.projectId == null || principal.projectId == r.projectId) &&
                userId?.let { ServiceRegistry.platformStore?.hasProjectMember(r.projectId, it) } == true
        }
        if (record == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.error(ApiError("NOT_FOUND", "Workflow not found: $id")))
            return
        }

        // 소유권 검증: 소유자가 없는 워크플로우는 위 검사를 통과한 누구나
        val ownerId = record.userId?.toLongOrNull()
        // If the caller's userId is non-numeric (null) while an owner is set, the check fails with
        // 403. A stored owner that is not numeric yields null, so the check is skipped.
        if (ownerId != null && ownerId != userId) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.error(ApiError("NOT_OWNER", "Only the owner can update the schedule")))
            return
        }

        val body = call.receiveText()
        // Malformed JSON makes parseToJsonElement throw, and a non-object body makes jsonObject
        // throw.
        val json = Json.parseToJsonElement(body).jsonObject

        // A JSON null or an absent key gives null here, so the stored cron is kept. A boolean-like
        // string such as "yes" makes booleanOrNull return null, so the stored flag is kept.
        val newCron = json["cronExpression"]?.jsonPrimitive?.contentOrNull
        val newEnabled = json["enabled"]?.jsonPrimitive?.booleanOrNull

        val effectiveCron = newCron ?: record.cronExpression
        if (effectiveCron != null) {
            // Only the field count is checked, not the value ranges. "0 9 * * 1-5" splits into 5
            // parts and passes, while "0 9 * *" gives 4 parts and returns 400. A stored cron is
            // re-checked even when only enabled is sent.
            val parts = effectiveCron.trim().split("\\s+".toRegex())
            if (parts.size != 5) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.error(ApiError(
                    "INVALID_CRON",
                    "크론 표현식은 5개 필드여야 합니다 (분 시 일 월 요일). 예: 0 9 * * 1-5",
                    "형식: minute(0-59) hour(0-23) day(1-31) month(1-12) weekday(0-6, 0=Sun)"
                )))
                return
            }
        }

        val effectiveEnabled = newEnabled ?: record.scheduleEnabled

        val updated = record.copy(
            cronExpression = effectiveCron,
            scheduleEnabled = effectiveEnabled,
            updatedAt = System.currentTimeMillis()
        )
        store.save(updated)

        println("[SCHEDULE] Updated: ${record.name} (${id.take(8)}) — cron=${updated.cronExpression}, enabled=${updated.scheduleEnabled}")

        // JsonPrimitive.toString quotes and escapes the id and cron strings, while
        // lastScheduledRun is inserted raw.
        call.respondText(
            """{"success":true,"data":{"workflowId":${JsonPrimitive(id)},"cronExpression":${updated.cronExpression?.let { JsonPrimitive(it).toString() } ?: "null"},"scheduleEnabled":${updated.scheduleEnabled},"lastScheduledRun":${updated.lastScheduledRun ?: "null"}},"error":null}""",
            ContentType.Application.Json
        )
    }
}
