/*
 * Accepts an admin request to rebuild the knowledge index and replies at once, without waiting for
 * the rebuild. After the admin and indexer checks, it launches indexAll with the optional "scope"
 * query parameter in a GlobalScope coroutine not tied to the request. It then counts the store's
 * documents for the same scope and returns 202 Accepted with that estimate and a message in Korean
 * or English. The rebuild's outcome goes only to stdout.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.IndexRebuildResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * IndexRebuildRoute
 *
 * Triggers a rebuild of the knowledge index in the background (Admin only).
 */
internal class IndexRebuildRoute {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // Check admin access
        if (context.requireAdmin() == null) return

        val indexer = ServiceRegistry.documentIndexer
        // Without an indexer nothing can be rebuilt, so the call ends with 503 and the
        // INDEX_DISABLED code.
        if (indexer == null) {
            context.context.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Unit>(ApiError("INDEX_DISABLED",
                    "Knowledge index is disabled. Set SOLTEMEX_KNOWLEDGE_INDEX_ENABLED=true"))
            )
            return
        }

        // Trigger async rebuild (non-blocking)
        val scope = context.context.request.queryParameters["scope"]

        // Start indexing in background
        GlobalScope.launch {
            // The response may already be sent, so failures are caught and printed rather than
            // reaching the client.
            try {
                println("[KNOWLEDGE-INDEX] Rebuild started (scope=$scope)")
                val result = indexer.indexAll(scope)
                // For example, 10 results with 7 successes log "7 success, 3 failed".
                val success = result.count { it.success }
                val failed = result.count { !it.success }
                println("[KNOWLEDGE-INDEX] Rebuild completed: $success success, $failed failed")
            } catch (e: Exception) {
                println("[KNOWLEDGE-INDEX] Rebuild failed: ${e.message}")
            }
        }

        // Get estimated document count
        val store = ServiceRegistry.platformStore
        val docs = store?.listKnowledgeDocuments(scope)
        // The estimate comes from the store's document list, not from the indexer, so it may
        // differ from what indexAll processes. It is 0 when no store is registered.
        val estimatedCount = docs?.size ?: 0

        context.context.response.status(HttpStatusCode.Accepted)
        val acceptHeader = context.context.request.headers["Accept-Language"]
        // "ko-KR,en;q=0.8" gives Korean; "en-US,ko" gives English, since only the header's start
        // is checked.
        val isKo = acceptHeader?.startsWith("ko") == true
        val message = if (isKo)
            "인덱스 재구축이 시작되었습니다. ${estimatedCount} 문서 처리 중..."
        else
            "Index rebuild started. Processing ${estimatedCount} documents..."
        // skipped and errors are always 0 because the rebuild is still running when this is sent.
        context.context.respond(
            ApiResponse.success(IndexRebuildResponse(
                queued = estimatedCount,
                skipped = 0,
                errors = 0,
                message = message
            ))
        )
    }
}
