/*
 * Wraps the inlet routes in an authentication block that accepts the JWT provider or the API-key
 * provider.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route

// =========================================================================
// 인증 보호 라우팅 블록 (JWT/ApiKey)
// =========================================================================

object AuthRoutesBlock : (Route) -> Unit {
    override fun invoke(route: Route) {
        // With FirstSuccessful, the request proceeds once either named provider authenticates it.
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            InletRoutesBlock(this)
        }
    }
}
