/*
 * Handles a request to deactivate one inlet. It first checks that the caller is the project owner
 * and that the inlet services are registered. It then checks that the inletId path parameter
 * parses and names an inlet of the caller's project. Finally it marks the stored config inactive
 * and stops the running inlet. Each later check that fails sends an ApiResponse error with its own
 * status and code, then returns at once, so no step runs after a response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletActionResponse
import io.soltemex.server.registry.ServiceRegistry

// =========================================================================
// Inlet 비활성화
// =========================================================================

class DeactivateInletHandler : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(
        ctx: PipelineContext<Unit, ApplicationCall>,
        body: Unit
    ) {
        // A null result ends the handler here, without this code sending a response.
        val authCtx = AuthChecks.requireProjectMember(ctx) ?: return
        if (authCtx.projectRole != MemberRole.OWNER) {
            ctx.call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Any>(
                ApiError(code = "INSUFFICIENT_ROLE", message = "Only project OWNER can deactivate inlets")
            ))
            return
        }
        // Store and manager come from ServiceRegistry and may be null; if either is missing, the
        // caller gets 503 before the path is read.
        val store = ServiceRegistry.inletStore ?: run {
            ctx.call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Any>(
                ApiError(code = "SERVICE_UNAVAILABLE", message = "InletStore not available")
            ))
            return
        }
        val manager = ServiceRegistry.inletManager ?: run {
            ctx.call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Any>(
                ApiError(code = "SERVICE_UNAVAILABLE", message = "InletManager not available")
            ))
            return
        }

        // A missing or non-numeric value, such as abc, becomes null through toLongOrNull and gets
        // a 400.
        val inletId = ctx.call.parameters["inletId"]?.toLongOrNull() ?: run {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Any>(
                ApiError(code = "BAD_REQUEST", message = "Invalid inletId")
            ))
            return
        }

        val config = store.findById(inletId) ?: run {
            ctx.call.respond(HttpStatusCode.NotFound, ApiResponse.error<Any>(
                ApiError(code = "NOT_FOUND", message = "Inlet not found")
            ))
            return
        }

        // An existing inlet of another project gets 403 rather than 404.
        if (config.projectId != authCtx.projectId) {
            ctx.call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Any>(
                ApiError(code = "PROJECT_MISMATCH", message = "Inlet does not belong to this project")
            ))
            return
        }

        // The config is saved inactive before the running inlet is stopped.
        store.update(config.copy(isActive = false))
        manager.stopInlet(inletId)
        ctx.call.respond(ApiResponse.success(
            InletActionResponse(message = "Inlet deactivated", enabled = false)
        ))
    }
}
