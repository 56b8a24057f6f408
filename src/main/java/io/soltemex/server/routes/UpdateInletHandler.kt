/*
 * Handles an authenticated request to change one inlet. It rejects the call with its own error
 * status when the store is missing, the path id is not a number, the inlet does not exist, or the
 * caller did not create it. Only after these checks does it read the body, merge it into the
 * stored record and save it. If an active flag was sent and a manager exists, it then starts or
 * stops the running inlet to match, and replies with the updated record.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.UserInletUpdateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

internal object UpdateInletHandler {
    suspend fun create(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        pipelineContext.context.apply {
            // The non-null assertion assumes the route sits behind authentication that attaches a
            // UserPrincipal.
            val userPrincipal = authentication.principal<UserPrincipal>()!!
            val userId = userPrincipal.userId.toLong()

            val store = ServiceRegistry.inletStore
            if (store == null) {
                response.status(HttpStatusCode.ServiceUnavailable)
                respond(ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
        return
            }

            // A missing or non-numeric id, such as "abc", becomes null here and ends in a 400
            // reply.
            val inletId = parameters["id"]?.toLongOrNull()
            if (inletId == null) {
                response.status(HttpStatusCode.BadRequest)
                respond(ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
        return
            }

            val existing = store.findById(inletId)
            if (existing == null) {
                response.status(HttpStatusCode.NotFound)
                respond(ApiResponse.error(ApiError("NOT_FOUND", "Inlet not found")))
        return
            }

            // Ownership is checked before the body is read, so a caller who does not own the inlet
            // never has the body parsed.
            if (existing.createdByUserId != userId) {
                response.status(HttpStatusCode.Forbidden)
                respond(ApiResponse.error(ApiError("FORBIDDEN", "Not your inlet")))
        return
            }

            val request = receive<UserInletUpdateRequest>()
            // Null request fields keep the stored values, so a body holding only isActive=false
            // changes just that flag.
            val updated = existing.copy(
                channelConfigJson = request.channelConfig ?: existing.channelConfigJson,
                botProfileJson = request.botProfile ?: existing.botProfileJson,
                isActive = request.isActive ?: existing.isActive
            )
            store.update(updated)

            // Start or stop the running inlet to match the requested active flag
            val manager = ServiceRegistry.inletManager
            // The raw request flag is used rather than updated.isActive, so leaving isActive out
            // never starts or stops anything; the running checks below skip a start or stop that
            // is not needed.
            val wantActive = request.isActive
            if (wantActive != null && manager != null) {
                if (wantActive) {
                    if (!manager.isInletRunning(inletId)) manager.startInlet(updated)
                } else {
                    if (manager.isInletRunning(inletId)) manager.stopInlet(inletId)
                }
            }

            respond(ApiResponse.success(toInletResponse(updated)))
        }
    }
}
