package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * /projects/{projectId}/members — 프로젝트 멤버 목록 (멤버만).
 */
object ProjectMemberRoutes {
    fun configure(route: Route) {
        // GET / — 멤버 목록
        route.get { ProjectMembersHandler().invokeTyped(this, it) }
    }
}
