/*
 * Registers the inlet REST endpoints on the given route. Listing and creation sit at the route's
 * own path. Get, update, delete, start, stop, activate and deactivate sit under /{inletId}. Each
 * endpoint hands the call to a separate handler, through differing call styles.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

// =========================================================================
// 라우팅 블록 (Route API 디스패치)
// =========================================================================

object InletRoutesBlock : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.get(InletListLambda())
        route.post { with(InletCreateLambda()) { invoke() } }
        route.get("/{inletId}") { with(InletGetLambda()) { invoke() } }
        route.put("/{inletId}") { inletUpdateHandler() }
        route.delete("/{inletId}") { DeleteInletHandler().handle(this) }
        route.post("/{inletId}/start") { startInlet() }
        route.post("/{inletId}/stop") { StopInletRoute().invokeWith(this, it) }
        route.post("/{inletId}/activate") { InletActivateRoute().create(this, it) }
        // The handler object itself serves as the route body, since it has the interceptor's
        // function type.
        route.post("/{inletId}/deactivate", DeactivateInletHandler())
    }
}
