/*
 * Serves a GET that lists the inlets created by the authenticated caller. The handler returns 503
 * when no inlet store is registered; otherwise it responds with each stored inlet mapped through
 * toInletResponse.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/** GET /inlets/mine — 호출 사용자가 만든 Inlet 목록. */
internal class ListUserInletsHandler {
    suspend fun create(ctx: PipelineContext<Unit, ApplicationCall>, _unit: Unit) {
        val call = ctx
        // The !! assumes the route sits under authenticate and throws if no UserPrincipal is
        // attached.
        val caller = call.context.authentication.principal<UserPrincipal>()!!
        val inletStore = ServiceRegistry.inletStore
            ?: return call.context.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Unit>(ApiError("SERVICE_UNAVAILABLE", "InletStore not available"))
            )

        // Filtering is by creator id, and an empty result still yields a success response with an
        // empty list.
        val all = inletStore.listByCreator(caller.userId.toLong())
        call.context.respond(ApiResponse.success(all.map { toInletResponse(it) }))
    }
}
