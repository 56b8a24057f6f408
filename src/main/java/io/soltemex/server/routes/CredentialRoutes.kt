/*
 * Mounts the credential endpoints and turns stored credentials into API responses. register hands
 * a Route to registerRoutes, which nests the AuthenticatedRoutes block under the /credentials
 * prefix. toCredentialResponse is declared inside the object, so it is a member extension that
 * callers can reach only with CredentialRoutes in scope. It copies serviceType into the response
 * as its name.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.platform.credential.Credential
import io.soltemex.server.dto.platform.CredentialResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CredentialRoutes {
/** The credential vault and probe block of AuthenticatedRoutes. */
private val authenticatedRoutes: Route.() -> Unit = { with(AuthenticatedRoutes) { authenticateRoutes() } }

/**
 * Entry point for callers that have no Route receiver; it only forwards to the extension below.
 */
fun register(route: Route) = route.registerRoutes()

fun Route.registerRoutes() {
    // The lambda runs as the child block of route, so every path it registers gets /credentials in
    // front of it.
    route("/credentials", authenticatedRoutes)
}

// ================================================================
// JSON Helper Functions
// ================================================================

private fun JsonElement?.asJsonObject(): JsonObject = this!! as JsonObject
private fun JsonElement?.asJsonPrimitive(): JsonPrimitive = this!! as JsonPrimitive

private val JsonPrimitive.contentOrNull: String?
    get() = if (isString) content else content.takeIf { it != "null" }

private val JsonPrimitive.longOrNull: Long?
    get() = content.toLongOrNull()

// ================================================================
// Mapper Functions
// ================================================================

fun Credential.toCredentialResponse(): CredentialResponse =
    CredentialResponse(
        id = id,
        type = serviceType.name,
        name = serviceName,
        createdAt = createdAt,
        updatedAt = updatedAt,
        projectId = projectId,
        ownerId = ownerId
    )
}
