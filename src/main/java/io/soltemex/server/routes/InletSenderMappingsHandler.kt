/*
 * Serves a GET endpoint that lists the sender mappings of one inlet for the signed-in user. The
 * handler checks its inputs in order: both registry stores must be present, the path id must parse
 * as a Long, and the inlet must exist and belong to the caller. Only after these checks does it
 * read the mapping store. Each failed check sends an error response and returns early.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SenderMappingResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.text.toLongOrNull

internal fun Route.inletSenderMappingsRoutes() {
    get("/inlets/{id}/sender-mappings") {
            // The non-null assertion throws if no UserPrincipal is attached to the call.
            val principal = call.authentication.principal<UserPrincipal>()!!
            val userId = principal.userId.toLong()
            val store = ServiceRegistry.inletSenderMappingStore
            // Each missing store gives 503 before the path id is even parsed.
            if (store == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletSenderMappingStore not available")))
                return@get
            }
            val inletStore = ServiceRegistry.inletStore
            if (inletStore == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
                return@get
            }
            // For example, "abc" parses to null and gets 400, while "42" becomes 42L.
            val id = call.parameters["id"]?.toLongOrNull()
            if (id == null) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
                return@get
            }
            // Only the user who created the inlet may list its sender mappings
            val inlet = inletStore.findById(id)
            // A missing inlet and another user's inlet both get 403, so the caller cannot tell
            // them apart.
            if (inlet == null || inlet.createdByUserId != userId) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Not your inlet")))
                return@get
            }
            // Copies four fields per record into the DTO. An inlet with no mappings still returns
            // success with an empty list.
            val items = store.listForInlet(id).map { SenderMappingResponse(inletId = it.inletId, senderId = it.senderId, targetUserId = it.targetUserId, createdAt = it.createdAt) }
            call.respond(ApiResponse.success(items))
        }
}
