/*
 * Creates and lists API keys for a project on the route passed to configure. Each handler gets the
 * store, project id and user id through RouteHelpers, in that order, and returns early when any of
 * them is null. It then answers 403 with NOT_MEMBER unless the user is a member of the project.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ApiKeyListResponse
import io.soltemex.server.dto.platform.CreateApiKeyRequest
import io.soltemex.server.dto.platform.toApiKeyResponse
import kotlin.reflect.typeOf

object ApiKeysRoutes {
    fun configure(route: Route) {

        // POST /api-keys
        route.post {
            val store = RouteHelpers.getStore(this) ?: return@post
            val projectId = RouteHelpers.getProjectId(this) ?: return@post
            val currentUserId = RouteHelpers.getUserId(this) ?: return@post

            // The membership check comes before the body is read, so a non-member gets 403 even
            // when the request body is malformed.
            if (!store.hasProjectMember(projectId, currentUserId)) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("NOT_MEMBER", "Not a member")))
                return@post
            }

            // A null body is turned into the same exception a body of the wrong shape would raise,
            // so both take one error path.
            val request = call.receiveNullable<CreateApiKeyRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<CreateApiKeyRequest>())

            // The plain key comes back beside the stored record and goes into this 201 response
            // only; the GET handler maps records without it.
            val (plainKey, record) = store.createApiKey(currentUserId, projectId, request.label, null, request.expiresAt)
            call.respond(HttpStatusCode.Created, ApiResponse.success(record.toApiKeyResponse(plainKey)))
        }

        // GET /api-keys
        route.get {
            val store = RouteHelpers.getStore(this) ?: return@get
            val projectId = RouteHelpers.getProjectId(this) ?: return@get
            val currentUserId = RouteHelpers.getUserId(this) ?: return@get

            if (!store.hasProjectMember(projectId, currentUserId)) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("NOT_MEMBER", "Not a member")))
                return@get
            }

            // Only the caller's keys of this project
            val keys = store.listApiKeys(currentUserId).filter { it.projectId == projectId }
            // The total counts only the filtered keys: a user holding five keys, two of them in
            // this project, gets a total of 2.
            call.respond(ApiResponse.success(ApiKeyListResponse(
                keys = keys.map { it.toApiKeyResponse() },
                total = keys.size
            )))
        }
    }
}
