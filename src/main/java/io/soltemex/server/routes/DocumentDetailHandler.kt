/*
 * Answers a request for one knowledge document, chosen by its documentId path parameter, with
 * every stored field wrapped in ApiResponse.success. The checks run in a fixed order, and each
 * failure responds with ApiResponse.error and returns early: 400 when the parameter is missing,
 * 503 when ServiceRegistry has no platform store, and 404 when the lookup finds nothing.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.DocumentDetailResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Knowledge 문서 상세 조회
 */
internal class DocumentDetailHandler {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, request: Unit) {
        val call = context.context
        val documentId = call.parameters["documentId"]
            ?: run {
                call.respond<ApiResponse<Unit>>(
                    HttpStatusCode.BadRequest,
                    ApiResponse.error(ApiError("INVALID_PARAM", "documentId required"))
                )
                // This return leaves handle itself, because run is inline, so no second respond is
                // attempted on the same call.
                return
            }

        // The store is read from ServiceRegistry on every request, and null means no store is
        // configured.
        val platformStore = ServiceRegistry.platformStore
        if (platformStore == null) {
            call.respond<ApiResponse<Unit>>(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured"))
            )
            return
        }

        val doc = platformStore.findKnowledgeDocument(documentId)
        if (doc == null) {
            call.respond<ApiResponse<Unit>>(
                HttpStatusCode.NotFound,
                ApiResponse.error(ApiError("NOT_FOUND", "Document not found"))
            )
            return
        }

        // No status is given here, so Ktor's default 200 applies; content, createdAt and updatedAt
        // are included, unlike the list summaries.
        call.respond(
            ApiResponse.success(
                DocumentDetailResponse(
                    documentId = doc.documentId,
                    title = doc.title,
                    note = doc.note,
                    content = doc.content,
                    chunkCount = doc.chunkCount,
                    categoryId = doc.categoryId,
                    summary = doc.summary,
                    contentSize = doc.contentSize,
                    tags = doc.tags,
                    publishedAt = doc.publishedAt,
                    createdAt = doc.createdAt,
                    updatedAt = doc.updatedAt
                )
            )
        )
    }
}
