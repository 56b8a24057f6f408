package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route

object ProjectRoutes {
    /**
     * Mounted under /{projectId}, so these routes and the members and api-keys sub-routes all
     * receive that path parameter.
     */
    fun configure(route: Route) {

        // GET / — 프로젝트 상세
        route.get { getProject() }

        // PUT / — 프로젝트 수정
        route.put { updateProject() }

        // DELETE / — 프로젝트 삭제
        route.delete { deleteProject() }

        // Members sub-routes
        route.route("/members") { ProjectMemberRoutes.configure(this) }

        // GET /policy
        route.get("/policy") { getPolicy() }

        // PUT /policy
        route.put("/policy") { updatePolicy() }

        // API Keys sub-routes
        route.route("/api-keys") { ApiKeysRoutes.configure(this) }
    }
}
