package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete

/**
 * DELETE /provider-key/{provider}
 * Delete a provider API key.
 */
object ProviderKeyDeleteRoute : (Route) -> Unit {
    /**
     * Only registers the route; authentication is applied by the enclosing caller.
     */
    override fun invoke(route: Route) {

        // Delete provider key
        route.delete("/provider-key/{provider}") { DeleteProviderConfigHandler().handle(this, it) }
    }
}
