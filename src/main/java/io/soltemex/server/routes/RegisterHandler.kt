/*
 * Registers an account by validating the body, refusing an email that already has a user, storing
 * a bcrypt hash of the password and answering 201. The reply carries a JWT and profile in the same
 * shape the login route returns. A null body raises a content-transform exception.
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
import io.soltemex.server.dto.platform.RegisterRequest
import kotlin.reflect.typeOf
import org.mindrot.jbcrypt.BCrypt

internal object RegisterHandler {

    suspend fun create(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val store = RouteHelpers.getStore(context) ?: return
        val request = context.call.receiveNullable<RegisterRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<RegisterRequest>())

        // Blank means empty or whitespace only; a password of "abc12345" (8 chars) passes, while
        // "abc1234" (7) is rejected.
        if (request.email.isBlank() || request.password.length < 8 || request.displayName.isBlank()) {
            context.call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                ApiError("INVALID_INPUT", "email, password(8+), displayName required")
            ))
            return
        }

        // This uses the same lookup as login, so a colliding email is refused with 409 before any
        // hashing work is spent.
        val existing = store.findUserByName(request.email)
        if (existing != null) {
            context.call.respond(HttpStatusCode.Conflict, ApiResponse.error<Unit>(
                ApiError("EMAIL_EXISTS", "Email already registered")
            ))
            return
        }

        // Cost 12 means 2^12 key-expansion rounds; the salt is embedded in the returned hash
        // string, which checkpw later reads back.
        val hash = BCrypt.hashpw(request.password, BCrypt.gensalt(12))
        val user = store.createUser(request.email, request.displayName, hash, request.alias, request.avatarEmoji)
        val roles = if (user.isAdmin) listOf("admin") else listOf("user")
        val token = JwtVerifierHolder.generateToken(user.userId.toString(), roles)
        context.call.respond(HttpStatusCode.Created, ApiResponse.success(
            AuthResponse(token = token, userId = user.userId, email = user.email,
                displayName = user.displayName, alias = user.alias, avatarEmoji = user.avatarEmoji, isAdmin = user.isAdmin,
                canCreateProject = user.canCreateProject || user.isAdmin)
        ))
    }
}
