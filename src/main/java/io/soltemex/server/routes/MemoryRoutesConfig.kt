/*
 * Registers GET and PUT handlers on the given route. GET is delegated to UserMemoryRoute. PUT lets
 * a caller overwrite only their own memory, stored with a null project id. The userId parameter
 * and the caller's identity are checked before the body is read, so a bad or foreign id is
 * rejected without parsing the request.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.MemoryUpdateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

internal object MemoryRoutesConfig : (Route) -> Unit {

    override fun invoke(route: Route) {
        route.get { with(UserMemoryRoute()) { create(it) } }

        route.put {
            val store = RouteHelpers.getStore(this) ?: return@put
            val currentUserId = RouteHelpers.getUserId(this) ?: return@put

            // A missing or non-numeric userId, such as "abc", becomes null and gets a 400.
            val targetUserId = call.parameters["userId"]?.toLongOrNull()
            if (targetUserId == null) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiResponse.error(ApiError("INVALID_PARAM", "Invalid userId"))
                )
                return@put
            }

            if (currentUserId != targetUserId) {
                call.respond(
                    HttpStatusCode.Forbidden,
                    ApiResponse.error(ApiError("FORBIDDEN", "Can only modify your own memory"))
                )
                return@put
            }

            val request = call.receive<MemoryUpdateRequest>()
            // A null project id writes memory outside any project, unlike the project-scoped read
            // in GetMemoryHandler.
            store.updateUserMemory(targetUserId, null, request.content)

            val updated = store.findUserMemory(targetUserId, null)
            // If the re-read finds nothing, the response echoes the submitted content instead.
            call.respond(ApiResponse.success(updated ?: mapOf("content" to request.content)))
        }
    }
}
