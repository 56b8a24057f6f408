package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * AnyNode 라우트
 *
 * POST - 자연어 → HLW Node 자동 생성
 */
object AnyNodeRoute {

    fun Route.configure() {
        // ========================================================================
        // POST
        // ========================================================================
        post {
            // with brings the extension into scope, so runSuspend runs on this route's pipeline
            // context.
            with(AnyNodeGenerateHandler) { runSuspend() }
        }
    }
}
