/*
 * Registers the knowledge API endpoints on a Ktor route, mostly by passing each call to a handler
 * object. The PATCH and DELETE document routes are handled inline: they check for an admin with
 * requireAdmin, then work through the stores held in ServiceRegistry.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.DeleteResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * KnowledgeRouteConfigurer - Knowledge 라우트 설정
 */
internal object KnowledgeRouteConfigurer {
    /**
     * Being an invoke operator, the object can be called like a function with the parent Route.
     */
    operator fun invoke(route: Route) {
        with(route) {
            post("/ingest") { with(IngestRouteLambda()) { create(it) } }
            post("/ingest/file") { with(KnowledgeIngestHandler) { handleRequest() } }
            post("/ingest/batch") { ingestBatchHandler() }
            // Ktor ranks constant segments above parameters, so GET /size, /documents and
            // /categories reach their own handlers rather than /{documentId}, whatever order they
            // are registered in.
            post("/search") { searchHandler() }
            get("/size") { KnowledgeSizeHandler().handle(this, it) }
            get("/documents") { DocumentListHandler().handle(this, it) }
            get("/{documentId}") { DocumentDetailHandler().handle(this, it) }

            // Update document metadata
            patch("/{documentId}") {
                // A null result from requireAdmin ends this handler, and no response is sent from
                // here.
                if (requireAdmin() == null) return@patch
                val docId = call.parameters["documentId"] ?: run {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_PARAM", "documentId required")))
                    return@patch
                }
                // The body is read as a map of strings; only the title and note keys are used, and
                // a missing key becomes null.
                val updates = call.receive<Map<String, String?>>()
                val newTitle = updates["title"]
                val newNote = updates["note"]

                // A missing platform store gives 503 before any update is tried.
                val store = ServiceRegistry.platformStore
                if (store == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
                    return@patch
                }
                // A false result is treated as an unknown document and answered with 404.
                val updated = store.updateKnowledgeDocument(docId, newTitle, newNote)
                if (updated) {
                    // The document is read again so the response shows the stored values; if that
                    // lookup fails, title and note come back null.
                    val doc = store.findKnowledgeDocument(docId)
                    call.respond(ApiResponse.success(mapOf(
                        "documentId" to docId,
                        "title" to doc?.title,
                        "note" to doc?.note
                    )))
                } else {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("NOT_FOUND", "Document not found")))
                }
            }

            // Delete document (KnowledgeService + Platform store both)
            delete("/{documentId}") {
                if (requireAdmin() == null) return@delete
                // Unlike PATCH, a missing id throws instead of sending a 400 response itself.
                val documentId = call.parameters["documentId"]
                    ?: throw IllegalArgumentException("Document ID required")
                // A missing knowledge service counts as zero deleted entries.
                val size = ServiceRegistry.knowledgeService?.deleteDocument(documentId) ?: 0
                val platformDeleted = ServiceRegistry.platformStore?.deleteKnowledgeDocument(documentId) ?: false
                // Either store is enough for success; for example, size 0 with platformDeleted
                // true gives deleted 0 and success true.
                call.respond(
                    ApiResponse.success(
                        DeleteResponse(
                            documentId = documentId,
                            deleted = size,
                            success = platformDeleted || size > 0
                        )
                    )
                )
            }

            // Category management
            get("/categories") { with(CategoryListRouteLambda()) { create(it) } }
            get("/categories/{id}/documents") { KnowledgeDocumentsRoute().handle(this, it) }

            // Index rebuild
            post("/index/rebuild") { IndexRebuildRoute().handle(this, it) }

            // Bulk knowledge import
            with(BulkImportRoute) { handle("/ingest/bulk-knowledge") }

            // Document search list
            with(DocumentListRoute) { handle("/search/documents") }

            // Scoped ingest
            post("/global/ingest") { with(GlobalIngestHandler()) { create() } }
            post("/users/{userId}/ingest") { with(UserIngestHandler()) { create() } }
            post("/projects/{projectId}/ingest") { with(IngestRouteHandler()) { run() } }
            // A DELETE on the base path itself, with no document id, goes to ClearRouteHandler.
            delete { with(ClearRouteHandler()) { run() } }
        }
    }
}
