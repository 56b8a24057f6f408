/*
 * Mounts the project collection: creation and listing go to handler objects built per request, and
 * everything under a project id is delegated to ProjectRoutes.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

object ProjectsRoutes {
    fun configure(route: Route) {

        // POST / — 프로젝트 생성
        route.post { CreateProjectHandler().runWith(this, it) }

        // GET / — 프로젝트 목록
        route.get { ListProjectsHandler().runWith(this, it) }

        // Sub-routes: /{projectId}/...
        route.route("/{projectId}") { ProjectRoutes.configure(this) }
    }
}
