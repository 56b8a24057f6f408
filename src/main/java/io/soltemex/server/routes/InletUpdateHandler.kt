/*
 * Handles a request to change one inlet. It checks that the caller is the project's OWNER, loads
 * the inlet by its path id and confirms it belongs to the caller's project. It then merges the
 * request body over the stored values and saves the result. After saving, it starts or stops the
 * inlet through the manager to match the new isActive value.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletUpdateRequest
import io.soltemex.server.registry.ServiceRegistry

/**
 * Inlet 수정
 *
 * Project OWNER 전용.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.inletUpdateHandler() {
    // A null result ends the handler without any response written here.
    val access = requireProjectMember() ?: return
    if (access.projectRole != MemberRole.OWNER) {
        return call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
            ApiError("INSUFFICIENT_ROLE", "Only project OWNER can modify inlets")))
    }

    val store = ServiceRegistry.inletStore ?: return call.respond(HttpStatusCode.ServiceUnavailable,
        ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))

    // A missing or non-numeric inletId such as "abc" gives 400 before the inlet lookup.
    val inletId = call.parameters["inletId"]?.toLongOrNull() ?: return call.respond(HttpStatusCode.BadRequest,
        ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
    val existing = store.findById(inletId)
        ?: return call.respond(HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("NOT_FOUND", "Inlet not found")))
    // Without this check, an OWNER of one project could edit another project's inlet by its id.
    if (existing.projectId != access.projectId) {
        return call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
            ApiError("PROJECT_MISMATCH", "Inlet does not belong to this project")))
    }

    // The bot profile is checked against policy before anything is saved, so a violation leaves
    // the stored inlet unchanged.
    val request = call.receive<InletUpdateRequest>()
    request.botProfile?.let { profile ->
        val violation = InletRoutes.validateBotProfile(access.projectId, profile)
        if (violation != null) {
            return call.respond(HttpStatusCode.BadRequest,
                ApiResponse.error(ApiError("POLICY_VIOLATION", violation)))
        }
    }

    // A null field keeps the stored value. For example, a body with only channelType "SMS" sets
    // the type to "sms" and keeps everything else.
    val nextType = request.channelType?.lowercase() ?: existing.channelType
    val nextChannelConfig = request.channelConfig ?: existing.channelConfigJson
    val nextBotProfile = request.botProfile ?: existing.botProfileJson

    val updated = existing.copy(
        channelType = nextType,
        channelConfigJson = nextChannelConfig,
        botProfileJson = nextBotProfile,
        isActive = request.isActive ?: existing.isActive
    )
    store.update(updated)

    // InletManager와 동기화
    val mgr = ServiceRegistry.inletManager
    // Syncing happens only when isActive was sent and a manager exists. The running checks keep a
    // running inlet from being started twice and skip stopping one that is idle.
    if (request.isActive != null && mgr != null) {
        if (request.isActive) {
            if (!mgr.isInletRunning(inletId)) mgr.startInlet(updated)
        } else {
            if (mgr.isInletRunning(inletId)) mgr.stopInlet(inletId)
        }
    }

    // The response is built from the merged object, not read back from the store.
    call.respond(ApiResponse.success(toInletResponse(updated)))
}
