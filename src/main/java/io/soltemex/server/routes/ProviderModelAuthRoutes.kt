/*
 * Mounts the provider-model POST route so that a request must pass either JWT or API-key
 * authentication.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route

/** [JWT, API Key] model */
object ProviderModelAuthRoutes : (Route) -> Unit {
    override fun invoke(route: Route) {

        // Under FirstSuccessful, the first named provider that succeeds admits the request.
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            ProviderModelPostRoute(this)
        }
    }
}
