package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * 라우트 등록.
 *
 * /register, /credential/{serviceType}, /llm-decide, /llm-generate
 * 경로를 각 핸들러에 연결한다. (플러그인 실행은 PlineRoutes 가 /api/v1/plugins/execute 에 둔다)
 */
object RouteRegistrar {

    /**
     * Paths are relative to the Route this extends; only the credential lookup is GET, the other
     * three are POST.
     */
    fun Route.registerRoutes() {
        post("/register") { WorkflowSaveHandler().create(call) }
        get("/credential/{serviceType}") { CredentialLookupHandler().handle(call) }
        llmDecideRoute()
        post("/llm-generate") { LlmInstructionHandler().startPipeline(this, it) }
    }
}
