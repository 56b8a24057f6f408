/*
 * Deletes one inlet for the signed-in user. It finds the inlet store, reads the numeric path id,
 * and refuses with 403 when a stored inlet belongs to another user. It then stops the inlet
 * through the manager, if one is registered, before removing it from the store. Each failed check
 * ends the request early with an ApiError body.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletActionResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * InletByIdRoute - 개별 Inlet API
 *
 * 특정 Inlet 삭제
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleInletById(unit: Unit) {
    val call = context
    val principal = call.authentication.principal<UserPrincipal>()!!
    // The principal's userId string is turned into a Long so it can be compared with
    // createdByUserId.
    val userId = principal.userId.toLong()

    val store = ServiceRegistry.inletStore
        ?: return call.respond(
            HttpStatusCode.ServiceUnavailable,
            ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available"))
        )

    // A missing or non-numeric id, such as "abc", gets a 400 response.
    val inletId = call.parameters["id"]?.toLongOrNull()
        ?: return call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId"))
        )

    // 소유권 확인
    val config = store.findById(inletId)
    // When findById returns null, this check passes, so an unknown id reaches delete below and
    // gets a 404 rather than a 403.
    if (config != null && config.createdByUserId != userId) {
        return call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error(ApiError("FORBIDDEN", "Not your inlet"))
        )
    }

    val inletManager = ServiceRegistry.inletManager
    // With no registered manager, the stop step is skipped and deletion still goes ahead.
    inletManager?.stopInlet(inletId)

    // The Boolean from delete decides between the success response and the 404.
    if (store.delete(inletId)) {
        call.respond(ApiResponse.success(InletActionResponse(message = "Inlet deleted")))
    } else {
        call.respond(
            HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("NOT_FOUND", "Inlet not found"))
        )
    }
}
