/*
 * Registers the system LLM config routes and the connection test behind JWT authentication, plus
 * public model catalog reads. Catalog routes answer straight from ModelCatalog, either all models
 * or those for one provider.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ModelCatalogResponse
import io.soltemex.server.service.ModelCatalog

/**
 * Model Catalog Routes
 */
object ModelRoutes {

    fun configure(routing: Route) {
        // ============================================================================
        // LLM Config + Connection Test
        // ============================================================================
        routing.authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            route("/llm") {
                SystemLlmConfigRouteInstaller.configure(this)
            }
            // A new handler instance is created for each request.
            post("/llm/test") { LlmTestPostHandler().handle(this, it) }
        }

        // Model Catalog
        routing.get("/models") {
            call.respond(ApiResponse.success(ModelCatalogResponse(ModelCatalog.models)))
        }
        routing.get("/models/{provider}") {
            // A missing parameter falls back to an empty string rather than failing the request.
            val provider = call.parameters["provider"] ?: ""
            call.respond(ApiResponse.success(ModelCatalogResponse(ModelCatalog.findByProvider(provider))))
        }
    }
}
