/*
 * Ingests a document into the global scope for admins. The body is read as an IngestRequest keyed
 * by the caller's id or a random UUID. A registered knowledge service chunks it, and the platform
 * store then saves the record before indexing starts. Without a store the reply is 503.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.IngestDocument
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.store.ContentHasher
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.IngestRequest
import io.soltemex.server.dto.knowledge.IngestResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.routes.KnowledgeRoutes.startIndexing
import java.util.UUID

class GlobalIngestHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        // Stops without further handling when requireAdmin() yields null, before anything is read
        // from the body.
        if (requireAdmin() == null) return
        val call = this.context

        val request = call.receive<IngestRequest>()

        val documentId = request.documentId ?: UUID.randomUUID().toString()
        // Stays 0 when no knowledge service is registered, so the stored record and the response
        // then report zero chunks.
        var chunkCount = 0

        // Try knowledge-base module first (optional)
        val knowledgeService = ServiceRegistry.knowledgeService
        if (knowledgeService != null) {
            // The right-hand map wins in Kotlin map addition, so a caller-supplied scope key is
            // replaced: {scope=x, a=b} becomes {scope=global, a=b}.
            val ingestDocument = IngestDocument(
                id = documentId,
                content = request.content,
                title = request.title,
                metadata = request.metadata + mapOf("scope" to "global")
            )
            val result = knowledgeService.ingest(ingestDocument)
            chunkCount = result.chunkCount
        }

        // Always persist to PlatformStore
        val store = ServiceRegistry.platformStore
        if (store != null) {
            // The title falls back to the document id when none was sent, while the response
            // echoes the raw title.
            store.saveKnowledgeDocument(KnowledgeDocument(
                documentId = documentId,
                scope = "global",
                title = request.title ?: documentId,
                content = request.content,
                contentHash = ContentHasher.hash(request.content),
                chunkCount = chunkCount,
                contentSize = request.content.length
            ))

            startIndexing(documentId)

            call.respond(HttpStatusCode.Created, ApiResponse.success(IngestResponse(
                documentId = documentId,
                title = request.title,
                chunkCount = chunkCount,
                success = true
            )))
        } else {
            call.respond(HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<IngestResponse>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
        }
    }
}
