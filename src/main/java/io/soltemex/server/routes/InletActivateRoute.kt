/*
 * Activates one inlet in the caller's project. A chain of guard checks runs first, and each
 * failing check sends its own error response and returns: project membership, OWNER role, store
 * and manager availability, a numeric inletId, the inlet existing, and the inlet belonging to the
 * project. Only after all checks pass is the inlet saved as active, started, and a success body
 * sent.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletActionResponse
import io.soltemex.server.registry.ServiceRegistry

internal class InletActivateRoute {

    suspend fun create(
        context: PipelineContext<Unit, ApplicationCall>,
        unit: Unit,
    ) {
        // A null result ends the handler here without a further response from this method.
        val access = AuthChecks.requireProjectMember(context) ?: return
        val call = context.context

        // ── Require project OWNER ────────────
        if (access.projectRole != MemberRole.OWNER) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.error<Any>(
                    ApiError("INSUFFICIENT_ROLE", "Only project OWNER can activate inlets"),
                ),
            )
            return
        }

        // The store and manager may be absent from ServiceRegistry, so both are checked before any
        // inlet is read or changed.
        val store = ServiceRegistry.inletStore
        if (store == null) {
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Any>(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")),
            )
            return
        }

        val manager = ServiceRegistry.inletManager
        if (manager == null) {
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Any>(ApiError("SERVICE_UNAVAILABLE", "InletManager not available")),
            )
            return
        }

        // A missing or non-numeric value such as "abc" becomes null and gets 400, while "42"
        // parses to 42L.
        val inletId = call.parameters["inletId"]?.toLongOrNull()
        if (inletId == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.error<Any>(ApiError("BAD_REQUEST", "Invalid inletId")),
            )
            return
        }

        val config = store.findById(inletId)
        if (config == null) {
            call.respond(
                HttpStatusCode.NotFound,
                ApiResponse.error<Any>(ApiError("NOT_FOUND", "Inlet not found")),
            )
            return
        }

        // Ensure inlet belongs to the caller's project
        if (config.projectId != access.projectId) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.error<Any>(ApiError("PROJECT_MISMATCH", "Inlet does not belong to this project")),
            )
            return
        }

        // The record is saved as active before the manager starts the inlet, and both calls
        // receive an equal copy with isActive set to true.
        store.update(config.copy(isActive = true))
        manager.startInlet(config.copy(isActive = true))

        call.respond(
            ApiResponse.success(InletActionResponse(message = "Inlet activated", active = true)),
        )
    }
}
