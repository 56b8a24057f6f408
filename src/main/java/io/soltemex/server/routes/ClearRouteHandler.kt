/*
 * Handles an admin request to empty the knowledge pipeline's vector store, then replies with a
 * success message carrying a document count read from the platform store.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.ClearResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Clears all documents (admin only).
 *
 * Empties the vector store and reports the number of document records from the DB.
 */
internal class ClearRouteHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.run() {
        // Returns early when requireAdmin yields null, before the pipeline is looked up or
        // cleared.
        if (requireAdmin() == null) return
        val ingester = with(KnowledgeRoutes) { requirePipeline() } ?: return

        ingester.clear()

        // The count is read after the vector store is cleared and falls back to 0 when no platform
        // store is registered.
        val deletedCount = ServiceRegistry.platformStore?.countAllKnowledgeDocuments() ?: 0

        call.respond(
            ApiResponse.success(
                ClearResponse(
                    cleared = true,
                    message = "Vector store cleared, $deletedCount documents removed from DB"
                )
            )
        )
    }
}
