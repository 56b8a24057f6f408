/*
 * Ingests a document for an admin. It runs three checks in order: admin access, the community
 * document limit, then an available ingest pipeline. Only after all three pass does it read the
 * request body. A successful pipeline ingest leads to saving metadata in the platform store and
 * starting indexing, and the status code follows the pipeline result.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.IngestDocument
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.IngestRequest
import io.soltemex.server.dto.knowledge.IngestResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.routes.KnowledgeRoutes.startIndexing
import io.soltemex.platform.store.ContentHasher
import java.util.UUID

/**
 * Ingest document.
 * On successful pipeline ingest, also saves metadata to PlatformStore.
 * Admin-only access; the knowledge document count is checked against the community limits.
 */
class IngestRouteLambda
{
    suspend fun PipelineContext<Unit, ApplicationCall>.create(
        it: Unit,
    ) {
        // A null result ends the handler before the limit is checked or the body is read.
        if (requireAdmin() == null) return

        val limits = CommunityLimits
        // With no platform store the count is 0, so the limit is checked as if no documents exist.
        val currentDocs = ServiceRegistry.platformStore?.countAllKnowledgeDocuments() ?: 0
        val check = limits.checkKnowledgeLimit(currentDocs)
        if (!check.allowed) {
            // Answers 402 with the code and message taken from the limit check.
            call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error<Unit>(ApiError(check.code, check.message)))
            return
        }

        // A null pipeline ends the handler before the request body is received.
        val port = with(KnowledgeRoutes) { requirePipeline() } ?: return
        val req = call.receive<IngestRequest>()

        // A request without documentId gets a random UUID, so two such requests create two
        // separate documents.
        val docId = req.documentId ?: UUID.randomUUID().toString()
        val doc = IngestDocument(
            id = docId,
            content = req.content,
            title = req.title,
            metadata = req.metadata,
        )

        val result = port.ingest(doc)

        // Save metadata to PlatformStore on success
        if (result.success) {
            // Without a store the metadata save is skipped, but indexing still starts.
            val store = ServiceRegistry.platformStore
            if (store != null) {
                // Scope comes from the "scope" metadata key, defaulting to "global".
                val scope = req.metadata["scope"] ?: "global"
                // The title falls back to the document id, and the hash covers only the first
                // 10000 characters.
                store.saveKnowledgeDocument(
                    KnowledgeDocument(
                        documentId = doc.id,
                        scope = scope,
                        title = req.title ?: doc.id,
                        content = req.content,
                        contentSize = req.content.length,
                        contentHash = ContentHasher.hash(req.content.take(10000)),
                        chunkCount = result.chunkCount,
                        publishedAt = req.publishedAt,
                    )
                )
            }
            // Start indexing the ingested document
            startIndexing(doc.id)
        }

        // On success this answers 201 with the pipeline's documentId and chunkCount.
        if (result.success) {
            call.respond(
                HttpStatusCode.Created,
                ApiResponse.success(
                    IngestResponse(
                        documentId = result.documentId,
                        chunkCount = result.chunkCount,
                        success = true,
                    )
                )
            )
        } else {
            // On failure this answers 500 with the pipeline's error text, or "Ingestion failed"
            // when that is null.
            call.respond(
                HttpStatusCode.InternalServerError,
                ApiResponse.error<IngestResponse>(
                    ApiError(
                        code = "INGEST_FAILED",
                        message = result.error ?: "Ingestion failed",
                    )
                )
            )
        }
    }
}
