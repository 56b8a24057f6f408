/*
 * Authenticates a login request: reads the body, looks up the user by the request's email, checks
 * that the account is active and that the password matches its bcrypt hash, then issues a JWT and
 * returns the user's profile inside a success envelope. A null body raises a content-transform
 * exception.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.AuthResponse
import io.soltemex.server.dto.platform.LoginRequest
import kotlin.reflect.typeOf
import org.mindrot.jbcrypt.BCrypt

internal object LoginHandler {

    suspend fun create(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val store = RouteHelpers.getStore(context) ?: return
        val request = context.call.receiveNullable<LoginRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<LoginRequest>())

        val user = store.findUserByName(request.email)
        // All three failures share one 401 response, so a caller cannot tell an unknown email from
        // an inactive account or a wrong password; short-circuiting means checkpw runs only for an
        // existing active user.
        if (user == null || !user.isActive || !BCrypt.checkpw(request.password, user.passwordHash)) {
            context.call.respond(HttpStatusCode.Unauthorized, ApiResponse.error<Unit>(
                ApiError("INVALID_CREDENTIALS", "Invalid email or password")
            ))
            return
        }

        // The token carries exactly one role: "admin" for admins, otherwise "user".
        val roles = if (user.isAdmin) listOf("admin") else listOf("user")
        val token = JwtVerifierHolder.generateToken(user.userId.toString(), roles)
        // Admins are reported as able to create projects whatever their own flag says.
        context.call.respond(ApiResponse.success(
            AuthResponse(token = token, userId = user.userId, email = user.email,
                displayName = user.displayName, alias = user.alias, avatarEmoji = user.avatarEmoji, isAdmin = user.isAdmin,
                canCreateProject = user.canCreateProject || user.isAdmin)
        ))
    }
}
