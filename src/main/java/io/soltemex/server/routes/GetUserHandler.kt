/*
 * Returns the calling user's own profile: it gets the store and user id through RouteHelpers,
 * looks the user up, and sends its DTO in a success envelope, or 404 with USER_NOT_FOUND when no
 * user matches.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.toUserDto

/**
 * 내 프로필 조회
 */
class GetUserHandler {
    suspend fun create(context: PipelineContext<Unit, ApplicationCall>) {
        // If either helper gives null, the handler returns at once and sends nothing itself.
        val store = RouteHelpers.getStore(context) ?: return
        val userId = RouteHelpers.getUserId(context) ?: return
        val user = store.findUser(userId)
        if (user != null) {
            context.call.respond(ApiResponse.success(user.toUserDto()))
        } else {
            context.call.respond(
                HttpStatusCode.NotFound,
                ApiResponse.error<Unit>(ApiError(code = "USER_NOT_FOUND", message = "User not found"))
            )
        }
    }
}
