/*
 * Registers a POST handler under /sender-mappings that records which user a given sender on an
 * inlet maps to. Each request runs in a fixed order: it reads the caller, fetches both stores from
 * ServiceRegistry, parses the inlet id, checks ownership, reads and validates the body, then
 * upserts and answers 201 with the stored mapping. Every failed step sends an ApiResponse error
 * and returns early, so later steps never run.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.inlet.InletSenderMapping
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SenderMappingCreateRequest
import io.soltemex.server.dto.platform.SenderMappingResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Maps a sender of an inlet to a target user; only the inlet's creator may do this.
 */
fun Route.inletSenderMappingRoutes() {

    route("/sender-mappings") {

        post {
            // The handler depends on an authenticated UserPrincipal; its userId is converted to
            // Long so it can be compared with the inlet's createdByUserId.
            val principal = call.authentication.principal<UserPrincipal>()!!
            val userId = principal.userId.toLong()

            // Stores are looked up on every request; a missing store yields 503 before any input
            // is parsed.
            val mappingStore = ServiceRegistry.inletSenderMappingStore ?: run {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletSenderMappingStore not available")))
                return@post
            }

            val inletStore = ServiceRegistry.inletStore ?: run {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
                return@post
            }

            // A missing or non-numeric id, such as "abc", makes toLongOrNull return null and
            // produces 400.
            val inletId = call.parameters["id"]?.toLongOrNull() ?: run {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
                return@post
            }

            // Verify inlet ownership
            val inlet = inletStore.findById(inletId)
            // An unknown inlet and someone else's inlet both get 403, so the response does not
            // reveal whether the id exists.
            if (inlet == null || inlet.createdByUserId != userId) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Not your inlet")))
                return@post
            }

            // The body is read only after ownership passes.
            val request = call.receive<SenderMappingCreateRequest>()

            // isBlank rejects both "" and "   ".
            if (request.senderId.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "senderId required")))
                return@post
            }

            // With no targetUserId in the request, the caller becomes the target; for caller 7 the
            // mapping points to 7.
            val targetUserId = request.targetUserId ?: userId

            val mapping = mappingStore.upsert(
                InletSenderMapping(
                    inletId = inletId,
                    senderId = request.senderId,
                    targetUserId = targetUserId
                )
            )

            // The response fields, including createdAt, come from the mapping returned by upsert
            // rather than from the request.
            call.respond(
                HttpStatusCode.Created,
                ApiResponse.success(SenderMappingResponse(
                    inletId = mapping.inletId,
                    senderId = mapping.senderId,
                    targetUserId = mapping.targetUserId,
                    createdAt = mapping.createdAt
                ))
            )
        }
    }
}
