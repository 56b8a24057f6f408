/*
 * Answers a request for the caller's sessions in one project; any project member may call it,
 * since no owner flag is passed.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.SessionListResponse
import io.soltemex.server.dto.session.SessionResponse
import io.soltemex.server.registry.ServiceRegistry

class ListSessionsLambda {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val params = requireProjectMember() ?: return

        val sessions = ServiceRegistry.sessionManager.listSessions(params.principal.userId, params.projectId)
        // Total is the size of the list returned here, so it always equals the number of sessions
        // in the response, with no paging applied.
        val response = SessionListResponse(
            sessions = sessions.map { it.toSessionResponse() },
            total = sessions.size,
        )

        call.respond(ApiResponse.success(response))
    }
}
