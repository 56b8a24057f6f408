/*
 * Registers three project LLM routes behind JWT or API-key authentication, where the first
 * provider that succeeds wins. GET and PUT hand the call to newly built ProjectPolicyRouteHandler
 * and LlmConfigRoute instances. POST /test runs a connection test through LlmRoutes.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.LlmTestRequest

object AuthenticatedLlmTestRoutes {

    fun Route.defineAuthenticatedRoutes() {
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            with(LlmTestRoutes) { defineRoutes() }
        }
    }

    object LlmTestRoutes {

        fun Route.defineRoutes() {
            // A handler instance is built for each request, and it receives the pipeline context
            // and its subject.
            get { io.soltemex.server.routes.ProjectPolicyRouteHandler().handle(this, it) }
            put { io.soltemex.server.routes.LlmConfigRoute().handleUpdate(this, it) }
            post("/test") {

                // A body that cannot be converted to LlmTestRequest makes receive throw, so
                // testConnection is never reached.
                val request = call.receive<LlmTestRequest>()
                // The result is always wrapped as success, and exceptions from testConnection are
                // not caught here.
                val response = ApiResponse.success(LlmRoutes.testConnection(request))
                call.respond(response)
            }
        }
    }
}
