/*
 * Serves an admin-only check of an LLM connection. It verifies the caller's roles, reads an
 * LlmTestRequest from the body, passes it to LlmRoutes.testConnection and wraps the result in a
 * success ApiResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.LlmTestRequest

class LlmTestPostHandler {

    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        with(ctx) {
            // The !! means this handler expects an authentication layer to have set a
            // UserPrincipal; without one the call throws.
            val principal = call.principal<UserPrincipal>()!!
            // The role check runs before the body is read, so a non-admin caller gets 403 without
            // the request being parsed.
            if ("admin" !in principal.roles) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                    ApiError("FORBIDDEN", "Admin only")
                ))
                return
            }

            val request = call.receive<LlmTestRequest>()
            val result = LlmRoutes.testConnection(request)
            call.respond(ApiResponse.success(result))
        }
    }
}
