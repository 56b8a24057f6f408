/*
 * Handles a session-creation request for a project owner, answering 402 Payment Required when the
 * community session limit is reached and 201 Created with the new session's summary otherwise. The
 * limit check runs first, so an over-limit caller is refused before the body is read or anything
 * is created. After that, the optional request body is read, the session is created, an optional
 * workspace is stored in its metadata, and the session is fetched back by id to build the
 * response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.CreateSessionRequest
import io.soltemex.server.dto.session.SessionResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry

class CreateSessionLambda {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val params = requireProjectMember(requireOwner = true) ?: return

        // Counts every session the user owns across all projects, since only the user id is
        // passed, and the community limit is checked against that count.
        val existingCount = ServiceRegistry.sessionManager.listSessionsByOwner(params.principal.userId).size
        val sessionCheck = CommunityLimits.checkSessionLimit(existingCount)
        if (!sessionCheck.allowed) {
            call.respond(HttpStatusCode.PaymentRequired, ApiResponse.error(ApiError(sessionCheck.code, sessionCheck.message)))
            return
        }

        // A missing or unreadable body falls back to the default request
        val req = try {
            call.receiveNullable<CreateSessionRequest>() ?: CreateSessionRequest()
        } catch (e: Exception) {
            CreateSessionRequest()
        }

        val session = ServiceRegistry.sessionManager.createSession(params.principal.userId, params.projectRole.name, params.projectId)

        // The workspace is recorded only when the request supplied one; otherwise the metadata is
        // left untouched.
        req.workspace?.let { session.context.metadata["workspace"] = it }

        val saved = ServiceRegistry.sessionManager.getSession(session.sessionId)!!

        call.respond(
            HttpStatusCode.Created, ApiResponse.success(
                SessionResponse(
                    id = saved.sessionId,
                    name = saved.title,
                    owner = saved.userId,
                    createdAt = saved.createdAt,
                    updatedAt = saved.lastActiveAt,
                )
            )
        )
    }
}
