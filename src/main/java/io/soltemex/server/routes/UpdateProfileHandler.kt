/*
 * Applies a partial edit to the calling user's profile: it reads an UpdateProfileRequest body,
 * rejects it with 400 INVALID_INPUT when all three fields are null, otherwise passes them to
 * store.updateUser, then reloads the user and returns its DTO.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.UpdateProfileRequest
import io.soltemex.server.dto.platform.toUserDto

/**
 * 프로필 수정
 */
class UpdateProfileHandler {
    suspend fun create(context: PipelineContext<Unit, ApplicationCall>) {
        val store = RouteHelpers.getStore(context) ?: return
        val userId = RouteHelpers.getUserId(context) ?: return
        val request = context.call.receive<UpdateProfileRequest>()

        // A body with any one field set passes; for example, only alias reaches updateUser with
        // the other two as null.
        if (request.displayName == null && request.alias == null && request.avatarEmoji == null) {
            context.call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.error<Unit>(ApiError(code = "INVALID_INPUT", message = "At least one field required"))
            )
            return
        }

        store.updateUser(userId, request.displayName, request.alias, request.avatarEmoji)
        // The non-null assertion throws if the user is not found after the update.
        val user = store.findUser(userId)!!
        context.call.respond(ApiResponse.success(user.toUserDto()))
    }
}
