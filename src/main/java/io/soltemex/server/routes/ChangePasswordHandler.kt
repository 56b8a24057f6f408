/*
 * Handles a password change for the user named by the route helpers. It reads the body, rejects
 * new passwords shorter than eight characters, loads the user and checks the current password
 * against the stored BCrypt hash. Only after all these pass does it write a new hash. Each failure
 * sets a status, responds with an ApiResponse error and returns before any write.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ChangePasswordRequest
import org.mindrot.jbcrypt.BCrypt

/**
 * ChangePasswordHandler
 *
 * Changes the current user's password.
 * Validates the current password via BCrypt before storing the new hash.
 */
class ChangePasswordHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.create(body: Unit) {
        // A null from either helper ends the handler at once, and this code sends nothing for that
        // case.
        val store: PlatformStore = RouteHelpers.getStore(this) ?: return
        val userId = RouteHelpers.getUserId(this) ?: return
        val call = this.call

        // A missing body is turned into CannotTransformContentToTypeException, so it fails the
        // same way as a body of the wrong type.
        val req = call.receiveNullable<ChangePasswordRequest>()
            ?: throw CannotTransformContentToTypeException(
                io.ktor.util.reflect.typeInfo<ChangePasswordRequest>().kotlinType!!
            )

        // Validate new password
        if (req.newPassword.length < 8) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiResponse.error(ApiError("INVALID_INPUT", "New password must be at least 8 characters")))
            return
        }

        // Load user
        val user = store.findUser(userId)
        if (user == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.error(ApiError("USER_NOT_FOUND", "User not found")))
            return
        }

        // Verify current password
        if (!BCrypt.checkpw(req.currentPassword, user.passwordHash)) {
            // checkpw reads the salt and cost from the stored hash, so older hashes made with a
            // different cost still verify.
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.error(ApiError("WRONG_PASSWORD", "Current password is incorrect")))
            return
        }

        // Hash and save new password
        val newHash = BCrypt.hashpw(req.newPassword, BCrypt.gensalt(12))
        // The new hash carries its own salt and cost 12, which later checkpw calls read back.
        store.setUserPassword(userId, newHash)

        call.respond(ApiResponse.success(mapOf("changed" to true)))
    }
}
