/*
 * Lists knowledge documents, optionally narrowed by a scope query parameter passed straight to the
 * platform store. Each stored document is mapped to a DocumentSummary, which leaves out content
 * and the created and updated timestamps. When no store is configured, the handler still answers
 * with success, an empty list and a count of zero, rather than an error.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.DocumentListResponse
import io.soltemex.server.dto.knowledge.DocumentSummary
import io.soltemex.server.registry.ServiceRegistry

/**
 * Knowledge 문서 목록 조회
 */
internal class DocumentListHandler {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, request: Unit) {
        val call = context.context
        // A missing scope parameter gives null, which is passed to listKnowledgeDocuments
        // unchanged.
        val scope = call.request.queryParameters["scope"]

        val platformStore = ServiceRegistry.platformStore
        if (platformStore == null) {
            call.respond(ApiResponse.success(DocumentListResponse(documents = emptyList(), totalCount = 0)))
            return
        }

        val docs = platformStore.listKnowledgeDocuments(scope)
        val summaries = docs.map { doc ->
            DocumentSummary(
                documentId = doc.documentId,
                title = doc.title,
                note = doc.note,
                chunkCount = doc.chunkCount,
                categoryId = doc.categoryId,
                summary = doc.summary,
                contentSize = doc.contentSize,
                tags = doc.tags,
                publishedAt = doc.publishedAt
            )
        }

        // totalCount is the size of the list sent back; for example, three stored documents give
        // totalCount 3.
        call.respond(
            ApiResponse.success(
                DocumentListResponse(
                    documents = summaries,
                    totalCount = summaries.size
                )
            )
        )
    }
}
