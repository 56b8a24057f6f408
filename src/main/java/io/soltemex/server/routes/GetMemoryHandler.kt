/*
 * Answers a read of one user's memory inside a project. It resolves the store, the caller's id and
 * the project id, checks that the caller is a project member, then returns the stored memory or a
 * 403.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

internal class GetMemoryHandler {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // Each lookup returns null to stop the handler early, and this handler writes no response
        // in that case.
        val store = RouteHelpers.getStore(context) ?: return
        val userId = RouteHelpers.getUserId(context) ?: return
        val memberId = RouteHelpers.getProjectId(context) ?: return

        // Only members may read the memory
        if (store.hasProjectMember(memberId, userId)) {
            val memory = store.findUserMemory(userId, memberId)
            // A missing memory is not an error: a member still gets success, with a map whose
            // content is empty.
            context.call.respond(ApiResponse.success(memory ?: mapOf("content" to "")))
        } else {
            context.call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.error(ApiError("NOT_MEMBER", "Not a member"))
            )
        }
    }
}
