/*
 * Lets an admin set a new password for the user named by the userId path parameter. Checks run in
 * this order: admin, store present, numeric userId, user exists, then password length. The
 * password is hashed and stored only when all of them pass.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.ResetPasswordRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import org.mindrot.jbcrypt.BCrypt

/**
 * Reset user password. BCrypt hash with cost 12.
 */
class ResetPasswordRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        val user = requireAdmin() ?: return
        val store = ServiceRegistry.platformStore
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "PlatformStore not available")))
            return
        }

        // A missing or non-numeric userId, such as "abc", becomes null and gets 400.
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

        // The body is read only after the target is known to exist, so a bad id or an unknown user
        // never consumes it.
        val request = call.receive<ResetPasswordRequest>()
        // Length counts UTF-16 chars: "pass1234" (8) passes, while "pass123" (7) gets 400.
        if (request.newPassword.length < 8) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_INPUT", "Password must be at least 8 characters")))
            return
        }

        // gensalt(12) sets the BCrypt cost to 2^12 rounds. The salt is embedded in the resulting
        // hash, so only the hash needs storing.
        val hash = BCrypt.hashpw(request.newPassword, BCrypt.gensalt(12))
        store.setUserPassword(targetUserId, hash)
        call.respond(ApiResponse.success(mapOf("userId" to targetUserId, "email" to target.email, "reset" to true)))
    }
}
