package io.soltemex.server.routes

import io.soltemex.server.dto.platform.InletActionResponse
import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

internal class StopInletRoute {

    /**
     * Runs its checks in a fixed order and returns after sending the first failing response: OWNER
     * role, both services present, a numeric inletId, the inlet exists, and it belongs to the
     * caller's project.
     */
    suspend fun invokeWith(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // On null the method returns at once and sends nothing more from here.
        val access = AuthChecks.requireProjectMember(context) ?: return
        val call = context.context

        // Role is checked before any lookup, so a non-owner gets 403 even when inletId is missing
        // or malformed.
        if (access.projectRole != io.soltemex.platform.model.MemberRole.OWNER) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("INSUFFICIENT_ROLE", "Only project OWNER can stop inlets")))
            return
        }

        val store = ServiceRegistry.inletStore
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
            return
        }

        val manager = ServiceRegistry.inletManager
        if (manager == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletManager not available")))
            return
        }

        // toLongOrNull turns a missing or non-numeric value such as "abc" into null, which gives
        // 400.
        val id = call.parameters["inletId"]?.toLongOrNull()
        if (id == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
            return
        }

        val config = store.findById(id)
        if (config == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("NOT_FOUND", "Inlet not found")))
            return
        }

        // Without this check, an owner could stop another project's inlet by its id.
        if (config.projectId != access.projectId) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("PROJECT_MISMATCH", "Inlet does not belong to this project")))
            return
        }

        // Mark the inlet as disabled in the store
        store.update(config.copy(isActive = false))

        // Stop the running inlet
        manager.stopInlet(id)

        // Success is sent only after both update and stopInlet return.
        call.respond(ApiResponse.success(InletActionResponse(
            message = "Inlet stopped",
            enabled = false
        )))
    }
}
