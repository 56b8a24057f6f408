/*
 * Serves the inlet list of one project as a suspend lambda object: a membership check first, then
 * an InletStore lookup, then a success response with each inlet mapped by toInletResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Lists the inlets of the project in the path; any project member may read them.
 */
internal class InletListLambda : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // A null result ends the handler with no response sent here; the non-null result supplies
        // the project id used below.
        val auth = AuthChecks.requireProjectMember(ctx) ?: return
        // Without an InletStore the call answers 503 rather than an empty list.
        val inletStore = ServiceRegistry.inletStore
            ?: return ctx.context.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Unit>(ApiError("SERVICE_UNAVAILABLE", "InletStore not available"))
            )
        val inlets = inletStore.listByProject(auth.projectId)
        ctx.context.respond(ApiResponse.success(inlets.map { toInletResponse(it) }))
    }
}
