/*
 * Lets an admin change another user's admin flag and project creation permission. After the admin,
 * store, userId and existence checks, the request fields go straight to updateUser. The user is
 * then read back, so the response shows the stored result.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.UpdateUserPermissionsRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.toUserDto
import io.soltemex.server.registry.ServiceRegistry

/**
 * Update user permissions.
 */
class UpdateUserPermissionsRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        val user = requireAdmin() ?: return
        val store = ServiceRegistry.platformStore
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "PlatformStore not available")))
            return
        }

        // A non-numeric userId gets 400 before any store lookup.
        val targetUserId = call.parameters["userId"]?.toLongOrNull()
        if (targetUserId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid userId")))
            return
        }

        val target = store.findUser(targetUserId)
        if (target == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("NOT_FOUND", "User not found")))
            return
        }

        // The body is read only once the target user is known to exist.
        val request = call.receive<UpdateUserPermissionsRequest>()
        store.updateUser(
            id = targetUserId,
            isAdmin = request.isAdmin,
            canCreateProject = request.canCreateProject
        )

        // Re-reading after the update returns what the store now holds rather than the pre-update
        // target. The non-null assertion relies on the user still existing at this point.
        val updated = store.findUser(targetUserId)!!
        call.respond(ApiResponse.success(updated.toUserDto()))
    }
}
