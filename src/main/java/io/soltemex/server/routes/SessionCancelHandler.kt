/*
 * Cancels processing of a session: it checks that the authenticated user owns the session named by
 * the "id" path parameter, then asks ChatStreamRoutes to cancel it and reports the result.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 세션 처리 취소 핸들러
 *
 * 세션 소유자 확인 후 해당 세션의 처리를 취소하고 취소 여부를 반환한다.
 */
class SessionCancelHandler {
    suspend fun handleCancel(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        // The non-null assertion requires an authenticated UserPrincipal, and the call throws
        // without one.
        val principal = call.principal<UserPrincipal>()!!
        val sessionId = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

        if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
            // Non-owners get 403 with a FORBIDDEN error, and nothing is cancelled.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Not session owner")))
            return
        }

        // The value of cancelSession is returned to the client as {"cancelled": value}.
        val cancelled = ChatStreamRoutes.cancelSession(sessionId)
        call.respond(
            ApiResponse.success(mapOf("cancelled" to cancelled))
        )
    }
}
