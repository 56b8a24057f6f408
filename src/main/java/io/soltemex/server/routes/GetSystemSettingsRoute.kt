/*
 * Serves the system settings to admin callers. After the admin check and a check that the platform
 * store is registered, it reads the settings and returns only the project creation mode inside a
 * success envelope.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SystemSettingsResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Get system settings.
 */
class GetSystemSettingsRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        val user = requireAdmin() ?: return
        val store = ServiceRegistry.platformStore
        // With no platform store registered, the call gets 503 and no settings are read.
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "PlatformStore not available")))
            return
        }
        val settings = store.getSystemSettings()
        call.respond(ApiResponse.success(SystemSettingsResponse(settings.projectCreationMode)))
    }
}
