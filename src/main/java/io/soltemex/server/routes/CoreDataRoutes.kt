package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route

/**
 * Core data — 지식, 프로젝트 메모리, 저장된 워크플로우, 알림, 파일 시스템 탐색/마운트
 *
 * - /knowledge — KnowledgeRoutes
 * - /projects/{projectId}/memories — ProjectMemoryRoutes
 * - /saved-workflows — SavedWorkflowRoutes
 * - /notifications — NotificationRoutes (자체 인증 블록)
 * - /filesystem/browse, /mounts — FileBrowseRoutes (자체 인증 블록)
 */
object CoreDataRoutes {

    fun register(route: Route) {
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            with(KnowledgeRoutes) { registerRoutes() }
            with(ProjectMemoryRoutes) { registerRoutes() }
            with(SavedWorkflowRoutes) { registerRoutes() }
        }
        route.installAuthenticated()
        with(FileBrowseRoutes) { route.registerRoutes() }
    }
}
