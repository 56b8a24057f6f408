/*
 * Registers the /knowledge route tree and supplies helpers for its handlers: an admin-role guard
 * and a knowledge-service lookup, each of which sends the error response itself and signals the
 * caller to stop, plus a background indexing launcher whose outcome is only printed to standard
 * output.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.DocumentIndexer
import io.soltemex.knowledge.KnowledgeService
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 지식 라우트 (/knowledge)
 */
object KnowledgeRoutes {
fun Route.registerRoutes() {
    // Building the routes is handed to KnowledgeRouteConfigurer, with the /knowledge route as its
    // receiver.
    route("/knowledge") { KnowledgeRouteConfigurer(this) }
}

suspend fun PipelineContext<Unit, ApplicationCall>.isAdmin(): Boolean {
    val principal = call.principal<UserPrincipal>()
    // A request with no principal also gets 403; on false the 403 is already sent, so the caller
    // must return without responding again.
    if (principal != null && "admin" in principal.roles) return true
    call.respond(
        HttpStatusCode.Forbidden,
        ApiResponse.error(ApiError("FORBIDDEN", "Admin only"))
    )
    return false
}

/**
 * 지식 파이프라인 미설정 시 503 응답 후 null 반환.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.requirePipeline(): KnowledgeService? {
    val service = ServiceRegistry.knowledgeService
    if (service == null) {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ApiResponse.error(ApiError("KNOWLEDGE_UNAVAILABLE", "Knowledge pipeline is not configured"))
        )
        return null
    }
    return service
}

// -- 자동 색인 (fire-and-forget) --

fun PipelineContext<Unit, ApplicationCall>.startIndexing(name: String) {
    // When no indexer is registered, indexing is skipped without any response or log.
    val ingestionService: DocumentIndexer = ServiceRegistry.documentIndexer ?: return
    // The job is not tied to the request, so it outlives the response and its failures never reach
    // the client.
    GlobalScope.launch {
        try {
            val result = ingestionService.indexDocument(name)
            if (result.success) {
                println("[KNOWLEDGE-INDEX] Indexed: $name → category=${result.categoryId}, tags=${result.tags}")
            } else {
                println("[KNOWLEDGE-INDEX] Failed: $name — ${result.error}")
            }
        } catch (e: Exception) {
            println("[KNOWLEDGE-INDEX] Error indexing $name: ${e.message}")
        }
    }
}
}
