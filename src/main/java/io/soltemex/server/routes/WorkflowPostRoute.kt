/*
 * Attaches a POST handler that runs a new HlwNodeTestHandler per request.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

object WorkflowPostRoute {
    operator fun invoke(route: Route) {
        route.post { with(HlwNodeTestHandler()) { handleRequest() } }
    }
}
