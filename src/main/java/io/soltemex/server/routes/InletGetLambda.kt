/*
 * Returns one inlet by id to a member of its project. The handler checks membership, confirms the
 * store is registered, parses the id from the path, loads the record and compares its project with
 * the caller's. Each failed step sends its own error status and returns.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

internal class InletGetLambda {
    suspend fun PipelineContext<Unit, ApplicationCall>.invoke() {
        val call = context
        val auth = AuthChecks.requireProjectMember(this) ?: return

        val inletStore = ServiceRegistry.inletStore
        if (inletStore == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(
                ApiError("SERVICE_UNAVAILABLE", "InletStore not available")
            ))
            return
        }

        // A missing or non-numeric id, such as "abc", gives null here and a 400 reply.
        val inletId = call.parameters["inletId"]?.toLongOrNull()
        if (inletId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                ApiError("BAD_REQUEST", "Invalid inletId")
            ))
            return
        }

        val inletConfig = inletStore.findById(inletId)
        if (inletConfig == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(
                ApiError("NOT_FOUND", "Inlet not found")
            ))
            return
        }

        // An inlet that exists under another project gets 403, so the reply differs from the 404
        // for an unknown id.
        if (inletConfig.projectId != auth.projectId) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError("PROJECT_MISMATCH", "Inlet does not belong to this project")
            ))
            return
        }

        // With no status given, the reply goes out as 200.
        call.respond(ApiResponse.success(toInletResponse(inletConfig)))
    }
}
