package io.soltemex.server.routes

import io.soltemex.server.dto.platform.InletActionResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.inlet.InletManager
import io.soltemex.server.registry.ServiceRegistry

/**
 * ┌FILE: server/routes/StartInletRoute.kt
 * ├TYPE: Feature Route
 * ├ROLE: Handler that starts an inlet
 * ├WHAT:
 * │  • Resolves project membership, requires OWNER role
 * │  • Requires InletStore (503 if unavailable)
 * │  • Requires InletManager (503 if unavailable)
 * │  • Parses inletId path parameter (400 if invalid)
 * │  • Finds inlet by ID (404 if not found)
 * │  • Validates inlet belongs to resolved project (403 PROJECT_MISMATCH)
 * │  • Updates enabled=true in store
 * │  • Starts inlet via InletManager
 * │  • Returns 200 OK
 * └DEPENDS: InletStore, InletManager
 */

suspend fun PipelineContext<Unit, ApplicationCall>.startInlet() {
    val scope = requireProjectMember() ?: return

    // Membership alone is not enough; only OWNER may start an inlet.
    if (scope.projectRole != io.soltemex.platform.model.MemberRole.OWNER) {
        return call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error(ApiError("INSUFFICIENT_ROLE", "Only project OWNER can start inlets"))
        )
    }

    val store = ServiceRegistry.inletStore
    if (store == null) {
        return call.respond(
            HttpStatusCode.ServiceUnavailable,
            ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available"))
        )
    }

    val manager: InletManager? = ServiceRegistry.inletManager
    if (manager == null) {
        return call.respond(
            HttpStatusCode.ServiceUnavailable,
            ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletManager not available"))
        )
    }

    // A missing, non-numeric or out-of-range id such as "abc" or "99999999999999999999" gives null
    // and a 400.
    val idParam = call.parameters["inletId"]?.toLongOrNull()
    if (idParam == null) {
        return call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId"))
        )
    }

    val inlet = store.findById(idParam)
    if (inlet == null) {
        return call.respond(
            HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("NOT_FOUND", "Inlet not found"))
        )
    }

    // A valid id is not enough: an inlet that exists in another project is refused with 403.
    if (inlet.projectId != scope.projectId) {
        return call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error(ApiError("PROJECT_MISMATCH", "Inlet does not belong to this project"))
        )
    }

    // The enabled flag is saved before the inlet starts, so if startInlet throws, the stored inlet
    // still reads enabled=true. Both calls get a copy with enabled=true, so the manager and the
    // store see the same state.
    store.update(inlet.copy(isActive = true))
    manager.startInlet(inlet.copy(isActive = true))

    call.respond(
        ApiResponse.success(InletActionResponse(message = "Inlet started", started = true))
    )
}
