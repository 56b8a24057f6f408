/*
 * Attaches the HTTP endpoints to a Ktor Route, and most of them build a new handler object for
 * each request, so handlers keep no state between calls.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * 라우트 등록.
 *
 * /register, /credential/{serviceType}, /llm-decide, /llm-generate,
 * /plugin-action 경로를 각 핸들러에 연결한다.
 */
object RouteRegistrar {

    /**
     * Member extension, so callers need RouteRegistrar in scope when calling it inside a routing
     * block.
     */
    fun Route.registerRoutes() {
        post("/register") { WorkflowSaveHandler().create(call) }
        get("/credential/{serviceType}") { CredentialLookupHandler().handle(call) }
        llmDecideRoute()
        post("/llm-generate") { LlmInstructionHandler().startPipeline(this, it) }
        post("/plugin-action") { PluginExecRoute().handle(this) }
    }
}
