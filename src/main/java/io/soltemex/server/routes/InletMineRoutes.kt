/*
 * Mounts GET (list) and POST (create) on /inlets/mine behind the "auth-jwt" authenticator. A new
 * handler is built for each request and given the pipeline context.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

object InletMineRoutes {
/** /inlets/mine 핸들러 라우트 등록. */
fun mountMineRoute(route: Route) {
    route.route("/inlets/mine") {
        authenticate("auth-jwt") {
            get { ListUserInletsHandler().create(this, it) }
            post { CreateUserInletHandler().create(this, it) }
        }
    }
}
}
