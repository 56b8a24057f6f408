/*
 * Handles a project ingest request by reading the projectId path parameter and the request body,
 * wrapping the content in an IngestDocument tagged with a project scope, and passing it to the
 * knowledge pipeline. On success it saves a KnowledgeDocument record when a platform store is
 * registered, starts indexing for the document id, and replies 201. On failure it replies 500 with
 * the pipeline's error text.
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
import io.soltemex.platform.store.ContentHasher
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.IngestRequest
import io.soltemex.server.dto.knowledge.IngestResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.routes.KnowledgeRoutes.startIndexing
import java.util.UUID

/**
 * Ingests a new document into the project's knowledge scope.
 */
internal class IngestRouteHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.run() {
        // When requirePipeline yields null, the handler stops here with no response of its own.
        val ingester = with(KnowledgeRoutes) { requirePipeline() } ?: return

        val projectId = call.parameters["projectId"] ?: run {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                ApiError(code = "INVALID_PARAM", message = "projectId required")
            )); return
        }
        // For projectId "42" the scope is "project:42"; the same string goes into the metadata and
        // the stored record.
        val scope = "project:$projectId"

        val request = call.receive<IngestRequest>()

        // Without a client id each request gets a fresh random UUID, so repeated posts create
        // separate documents.
        val docId = request.documentId ?: UUID.randomUUID().toString()

        val document = IngestDocument(
            id = docId,
            content = request.content,
            title = request.title,
            metadata = request.metadata + mapOf("scope" to scope)
        )

        val result = ingester.ingest(document)

        val platformStore = ServiceRegistry.platformStore
        // With no registered store the save is skipped, but indexing and the 201 reply still
        // follow.
        if (result.success && platformStore != null) {
            platformStore.saveKnowledgeDocument(
                KnowledgeDocument(
                    documentId = document.id,
                    scope = scope,
                    title = request.title ?: document.id,
                    content = request.content,
                    contentHash = ContentHasher.hash(request.content),
                    chunkCount = result.chunkCount,
                    contentSize = request.content.length
                )
            )
        }

        if (result.success) startIndexing(document.id)

        if (result.success) {
            call.respond(
                HttpStatusCode.Created,
                ApiResponse.success(
                    IngestResponse(
                        documentId = result.documentId,
                        chunkCount = result.chunkCount,
                        firstIngest = true
                    )
                )
            )
        } else {
            call.respond(
                HttpStatusCode.InternalServerError,
                ApiResponse.error<IngestResponse>(
                    ApiError(code = "INGEST_FAILED", message = result.error ?: "Ingestion failed")
                )
            )
        }
    }
}
