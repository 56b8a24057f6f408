package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route

/**
 * Mount routes with JWT/API Key authentication
 *
 * The first provider that authenticates the request ("auth-jwt" or "auth-apikey") wins.
 */
object AuthRouteConfigurer {

    fun configure(route: Route) {
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            RouteConfigurer.configure(this)
        }
    }
}
