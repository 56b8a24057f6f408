/*
 * Lets an admin change the system settings, currently only the project creation mode. The request
 * is validated, merged over the stored settings and saved, and the saved mode is echoed back.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.SystemSettingsResponse
import io.soltemex.server.dto.platform.UpdateSystemSettingsRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Update system settings.
 */
class UpdateSystemSettingsRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        val user = requireAdmin() ?: return
        val store = ServiceRegistry.platformStore
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "PlatformStore not available")))
            return
        }
        val request = call.receive<UpdateSystemSettingsRequest>()
        // A null mode skips validation and keeps the stored value.
        if (request.projectCreationMode != null) {
            val validModes = listOf("ALL", "ALLOWED", "ADMIN_ONLY")
            // Matching is exact and case-sensitive: "ADMIN_ONLY" passes, while "admin_only" gets
            // 400 with the valid modes listed.
            if (request.projectCreationMode !in validModes) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_MODE", "Valid modes: $validModes")))
                return
            }
        }
        val current = store.getSystemSettings()
        // Fields absent from the request fall back to the current values, so a body with no mode
        // saves the settings unchanged and still returns the current mode.
        val updated = current.copy(
            projectCreationMode = request.projectCreationMode ?: current.projectCreationMode
        )
        store.saveSystemSettings(updated)
        call.respond(ApiResponse.success(SystemSettingsResponse(updated.projectCreationMode)))
    }
}
