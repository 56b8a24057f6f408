/*
 * Returns every user in the platform store to an admin caller. Each stored record is converted
 * with toUserDto, and the list is wrapped in a success envelope; a missing store yields 503.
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
import io.soltemex.server.registry.ServiceRegistry

/**
 * List all users.
 */
class ListUsersRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        val user = requireAdmin() ?: return
        val store = ServiceRegistry.platformStore
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "PlatformStore not available")))
            return
        }

        // An empty store gives an empty list in a success response, not an error.
        val users = store.listUsers().map { it.toUserDto() }
        call.respond(ApiResponse.success(users))
    }
}
