/*
 * Registers a POST handler that saves every document in the request body to the platform store one
 * at a time, then may start a background re-index, and answers with the counts. All saves finish
 * before the response is sent. Indexing runs in GlobalScope, so its outcome only reaches stdout,
 * and the response reports only whether it was started. A failing document is counted and skipped
 * without stopping the loop.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.BulkImportRequest
import io.soltemex.server.dto.knowledge.BulkImportResponse
import io.soltemex.platform.store.ContentHasher
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * POST /api/v2/knowledge/ingest/bulk-knowledge (경로는 KnowledgeRouteConfigurer 가 준다)
 *
 * 대량 문서 일괄 임포트 + 백그라운드 비동기 인덱싱.
 *
 * 1단계: 문서 저장 (즉시, synchronous)
 * 2단계: 인덱싱 (백그라운드, async)
 *
 * 응답: 201 Created (인덱싱은 백그라운드 진행)
 */
object BulkImportRoute {

    fun Route.handle(path: String) {
        post(path) {
            // When requireAdmin() refuses the caller the handler returns here before the store is
            // checked or the body is read.
            if (requireAdmin() == null) return@post
            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.respond(HttpStatusCode.ServiceUnavailable,
                    ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
                // A missing store yields 503 before the body is read, so no document is saved.
                return@post
            }

            val request = call.receive<BulkImportRequest>()

            // Phase 1: 문서 저장 (즉시)
            var stored = 0
            var errors = 0
            request.documents.forEach { doc ->
                try {
                    // A document sent without documentId gets a fresh random id on every request.
                    val documentId = doc.documentId ?: UUID.randomUUID().toString()
                    // Only the first 10000 characters are hashed, so documents that differ only
                    // after that point share a contentHash, while contentSize still uses the full
                    // length.
                    val contentHash = ContentHasher.hash(doc.content.take(10000))

                    store.saveKnowledgeDocument(KnowledgeDocument(
                        documentId = documentId,
                        scope = doc.scope,
                        title = doc.title,
                        note = doc.note,
                        content = doc.content,
                        contentHash = contentHash,
                        categoryId = doc.categoryId,
                        contentSize = doc.content.length,
                        tags = doc.tags,
                        publishedAt = doc.publishedAt
                    ))
                    stored++
                } catch (e: Exception) {
                    // Each document lands in exactly one counter: five documents with two failures
                    // give total 5, stored 3, errors 2.
                    errors++
                    // Only the first three failures are logged
                    if (errors <= 3) {
                        println("[BULK-IMPORT] Failed: ${doc.title} — ${e.message}")
                    }
                }
            }

            // Phase 2: 비동기 인덱싱 (백그라운드)
            val indexer = ServiceRegistry.documentIndexer
            // Indexing starts only when an indexer is registered and at least one save succeeded;
            // with zero stored the message gets no indexing suffix.
            val asyncIndexing = indexer != null && stored > 0

            if (asyncIndexing) {
                GlobalScope.launch {
                    try {
                        println("[BULK-IMPORT] Async indexing started for $stored documents")
                        // indexAll() receives no ids from this request, so results.size need not
                        // equal the stored count logged above.
                        val results = indexer!!.indexAll()
                        val success = results.count { it.success }
                        println("[BULK-IMPORT] Indexing completed: $success/${results.size} success")
                    } catch (e: Exception) {
                        println("[BULK-IMPORT] Indexing failed: ${e.message}")
                    }
                }
            }

            // 201 is sent even when every document failed, so callers must check errors.
            call.respond(HttpStatusCode.Created, ApiResponse.success(
                BulkImportResponse(
                    total = request.documents.size,
                    stored = stored,
                    errors = errors,
                    asyncIndexing = asyncIndexing,
                    message = "${stored} 문서 저장 완료${if (asyncIndexing) ", 인덱싱 비동기 진행 중" else ""}"
                )
            ))
        }
    }
}
