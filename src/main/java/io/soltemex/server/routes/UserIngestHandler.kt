/*
 * Ingests a document into the calling user's own knowledge scope. The path userId is checked
 * against the authenticated user, then the request body becomes an IngestDocument tagged with a
 * "user:<id>" scope and is passed to the knowledge service. On success, a copy is saved to the
 * platform store if one is registered, indexing is started for the document id, and the reply is
 * 201. A failed ingest skips both steps and replies 500 with the service's error message.
 */
package io.soltemex.server.routes

import io.soltemex.server.routes.KnowledgeRoutes.startIndexing
import io.ktor.server.application.call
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
import java.util.UUID

class UserIngestHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        // A null service ends the handler at once, before any parameter or body is read.
        val knowledgeService = with(KnowledgeRoutes) { requirePipeline() } ?: return
        val call = this.context

        val userId = call.parameters["userId"] ?: run {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(ApiError("INVALID_PARAM", "userId required")))
            return
        }
        // Like the memory route: only the caller's own scope
        val currentUserId = RouteHelpers.getUserId(this) ?: return
        // A non-numeric path value such as "abc" parses to null and can never match, so it gets
        // 403 just like a different user's id; "42" passes only for caller 42.
        if (userId.toLongOrNull() != currentUserId) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Can only ingest into your own scope")))
            return
        }
        val scope = "user:$userId"
        val request = call.receive<IngestRequest>()

        // Without a client-supplied id, each call gets a fresh UUID, so resending the same content
        // creates a new document each time.
        val documentId = request.documentId ?: UUID.randomUUID().toString()
        // The scope entry is added on the right of the map plus, so it replaces any "scope" key
        // the client put in its metadata.
        val ingestDocument = IngestDocument(
            id = documentId,
            content = request.content,
            title = request.title,
            metadata = request.metadata + mapOf("scope" to scope)
        )
        val result = knowledgeService.ingest(ingestDocument)

        // Persist to PlatformStore only when ingestion succeeded
        val store = ServiceRegistry.platformStore
        // With no registered store, persistence is skipped silently while indexing and the 201
        // reply still go ahead.
        if (result.success && store != null) {
            store.saveKnowledgeDocument(KnowledgeDocument(
                documentId = ingestDocument.id,
                scope = scope,
                title = request.title ?: ingestDocument.id,
                content = request.content,
                contentHash = ContentHasher.hash(request.content),
                chunkCount = result.chunkCount,
                contentSize = request.content.length
            ))
        }

        // Trigger indexing
        if (result.success) startIndexing(ingestDocument.id)

        // The reply takes documentId and title from the ingest result, not from the request.
        if (result.success) {
            call.respond(HttpStatusCode.Created, ApiResponse.success(IngestResponse(
                documentId = result.documentId,
                title = result.title,
                chunkCount = result.chunkCount,
                success = true
            )))
        } else {
            call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<IngestResponse>(ApiError(
                code = "INGEST_FAILED",
                message = result.error ?: "Ingestion failed"
            )))
        }
    }
}
