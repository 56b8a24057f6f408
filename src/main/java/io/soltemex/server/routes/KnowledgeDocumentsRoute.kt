/*
 * Returns a summary of each knowledge document in the category named by the "id" path parameter.
 * The handler checks two things in order. A missing platform store gives 503 PLATFORM_UNAVAILABLE,
 * and a missing id gives 400 INVALID_PARAM. Otherwise each stored document is turned into a
 * DocumentSummary and sent back with a total count.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.DocumentListResponse
import io.soltemex.server.dto.knowledge.DocumentSummary
import io.soltemex.server.registry.ServiceRegistry

/**
 * KnowledgeDocumentsRoute
 *
 * Returns the documents of a specific knowledge category.
 */
internal class KnowledgeDocumentsRoute {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val platformStore = ServiceRegistry.platformStore
        if (platformStore == null) {
            val response = ApiResponse.error<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured"))
            context.context.respond(HttpStatusCode.ServiceUnavailable, response)
            return
        }
        // The return inside run exits handle itself, so nothing below runs after the 400 response.
        val categoryId = context.context.parameters["id"] ?: run {
            val errorResponse = ApiResponse.error<Unit>(ApiError("INVALID_PARAM", "category id required"))
            context.context.respond(HttpStatusCode.BadRequest, errorResponse)
            return
        }
        val documents = platformStore.listKnowledgeDocumentsByCategory(categoryId)
        // Each field is copied over one to one, except that the document's note becomes the
        // summary's description.
        val summaries = documents.map { doc ->
            DocumentSummary(
                documentId = doc.documentId,
                title = doc.title,
                description = doc.note,
                chunkCount = doc.chunkCount,
                categoryId = doc.categoryId,
                summary = doc.summary,
                contentSize = doc.contentSize,
                tags = doc.tags,
                publishedAt = doc.publishedAt,
            )
        }
        // totalCount equals the number of summaries because the map is one-to-one. The whole
        // category is returned in one response without paging.
        context.context.respond(
            ApiResponse.success(DocumentListResponse(
                documents = summaries,
                totalCount = documents.size,
            ))
        )
    }
}
