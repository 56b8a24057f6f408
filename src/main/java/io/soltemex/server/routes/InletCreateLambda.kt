/*
 * Creates an inlet for a project and answers with the stored record. It checks in order that the
 * caller is a project member, that their role is OWNER, and that the inlet store is registered.
 * Only then does it read the body, validate the bot profile against the project, build an
 * InletConfig and save it. Each failed check responds and returns early, so later steps never run
 * after an error.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.inlet.InletConfig
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletCreateRequest
import io.soltemex.server.registry.ServiceRegistry

internal class InletCreateLambda {
    suspend fun PipelineContext<Unit, ApplicationCall>.invoke() {
        val call = context
        // A null result ends the handler here, with no further response sent by this method.
        val auth = AuthChecks.requireProjectMember(this) ?: return

        if (auth.projectRole != MemberRole.OWNER) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError("INSUFFICIENT_ROLE", "Only project OWNER can create inlets")
            ))
            return
        }

        val inletStore = ServiceRegistry.inletStore
        if (inletStore == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(
                ApiError("SERVICE_UNAVAILABLE", "InletStore not available")
            ))
            return
        }

        // The body is read only after the role and store checks pass.
        val request = call.receive<InletCreateRequest>()

        // A missing profile becomes an empty JSON object before validation, so the stored profile
        // is never null.
        val botProfile = request.botProfile ?: "{}"
        InletRoutes.validateBotProfile(auth.projectId, botProfile)?.let { validationError ->
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                ApiError("POLICY_VIOLATION", validationError)
            ))
            return
        }

        val inletConfig = InletConfig(
            projectId = auth.projectId,
            channelType = request.channelType.lowercase(),
            channelConfigJson = request.channelConfig,
            botProfileJson = botProfile,
            isActive = request.isActive ?: false,
            createdByUserId = auth.principal.userId.toLongOrNull()
        )

        val created = inletStore.create(inletConfig)
        call.respond(HttpStatusCode.Created, ApiResponse.success(toInletResponse(created)))
    }
}
