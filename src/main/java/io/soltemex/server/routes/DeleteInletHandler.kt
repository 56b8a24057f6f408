/*
 * Handles a request to delete one inlet, checking in turn that the caller is a project member with
 * the OWNER role, that the inlet store is registered, that the path carries a numeric inletId and
 * that the inlet belongs to the caller's project. Each failed check sends its own status and error
 * code and returns; otherwise the inlet is stopped, then removed from the store.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletActionResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Deletes an inlet of the caller's project; only the project owner may do so.
 */
internal class DeleteInletHandler {
    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>) {
        // A null result ends the handler without sending any response from here.
        val auth = AuthChecks.requireProjectMember(ctx) ?: return
        val call = ctx.call

        if (auth.projectRole != MemberRole.OWNER) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.error(ApiError("INSUFFICIENT_ROLE", "Only project OWNER can delete inlets")))
            return
        }

        val inletStore = ServiceRegistry.inletStore
            ?: run {
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
                return
            }

        // A missing value or one like "abc" fails toLongOrNull and gives 400.
        val inletId = call.parameters["inletId"]?.toLongOrNull()
            ?: run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
                return
            }

        val config = inletStore.findById(inletId)
        // An id absent from the store passes this check and reaches the delete below, which then
        // answers 404.
        if (config != null && config.projectId != auth.projectId) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.error(ApiError("PROJECT_MISMATCH", "Inlet does not belong to this project")))
            return
        }

        // Stop before deleting
        val inletManager = ServiceRegistry.inletManager
        // With no manager registered, stopping is skipped and the delete still runs.
        inletManager?.stopInlet(inletId)

        val deleted = inletStore.delete(inletId)
        if (deleted) {
            call.respond(ApiResponse.success(InletActionResponse("Inlet deleted")))
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.error(ApiError("NOT_FOUND", "Inlet not found")))
        }
    }
}
