/*
 * Returns the caller's own stored memory: a non-numeric or mismatched userId path parameter gets
 * an error, and a missing record yields empty content.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

internal class UserMemoryRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.create(context: Unit) {
        // A null from either helper ends the handler without a response of its own here.
        val store = RouteHelpers.getStore(this) ?: return
        val currentUserId = RouteHelpers.getUserId(this) ?: return
        val userId = call.parameters["userId"]?.toLongOrNull()
        if (userId == null) { call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_PARAM", "Invalid userId"))); return }
        // Ids are compared after parsing, so a path of "007" matches caller id 7.
        if (currentUserId != userId) { call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Can only access your own memory"))); return }

        val memory = store.findUserMemory(userId, null)
        call.respond(ApiResponse.success(memory ?: mapOf("content" to "")))
    }
}
