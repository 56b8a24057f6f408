/*
 * Handles a project delete request: it reads the store, user id and project id from the call,
 * refuses default projects and non-members with 403, and otherwise deletes. The default check runs
 * first, so even a member gets DEFAULT_PROJECT.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

internal class ProjectDeleteHandler {
    // A missing store, user id or project id ends the handler without a further response.
    suspend fun invokeTyped(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) = when (val store = RouteHelpers.getStore(context)) {
        null -> Unit
        else -> when (val userId = RouteHelpers.getUserId(context)) {
            null -> Unit
            else -> when (val projectId = RouteHelpers.getProjectId(context)) {
                null -> Unit
                else -> when (store.findProject(projectId)?.isDefault) {
                    true -> context.call.respond<ApiResponse<Unit>>(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "DEFAULT_PROJECT", message = "The default project cannot be deleted")))
                    else -> when (store.hasProjectMember(projectId, userId)) {
                        false -> context.call.respond<ApiResponse<Unit>>(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Only the original owner can delete this project")))
                        else -> context.call.respond<ApiResponse<Map<String, Boolean>>>(ApiResponse.success(mapOf("deleted" to store.deleteProject(projectId))))
                    }
                }
            }
        }
    }
}
