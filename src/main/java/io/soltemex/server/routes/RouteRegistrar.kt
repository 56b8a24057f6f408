package io.soltemex.server.routes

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
     * Paths are relative to the Route this extends; only the credential lookup is GET, the other
     * four are POST.
     */
    fun Route.registerRoutes() {
        post("/register") { WorkflowSaveHandler() }
        get("/credential/{serviceType}") { CredentialLookupHandler() }
        post("/llm-decide") { LlmDecideHandler() }
        post("/llm-generate") { LlmInstructionHandler() }
        post("/plugin-action") { PluginExecRoute() }
    }
}
