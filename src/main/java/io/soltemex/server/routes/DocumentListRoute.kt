/*
 * Registers a GET handler that reads optional filters from the query string, passes them unchanged
 * to the platform store's document search, and maps each hit to a DocumentSummary. A missing store
 * yields 503 before any parameter is read.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.DocumentListResponse
import io.soltemex.server.dto.knowledge.DocumentSummary
import io.soltemex.server.registry.ServiceRegistry

/**
 * GET /api/v2/knowledge/search/documents (경로는 KnowledgeRouteConfigurer 가 준다)
 * 문서 테이블 검색
 * 쿼리 파라미터: keyword, category_id, date_from, date_to, scope, limit (기본 50)
 */
object DocumentListRoute {

    fun Route.handle(path: String) {
        get(path) {
            val store = ServiceRegistry.platformStore
            if (store == null) {
                call.respond(HttpStatusCode.ServiceUnavailable,
                    ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
                return@get
            }

            val params = call.request.queryParameters
            // Absent parameters stay null; how null filters are treated is up to
            // searchKnowledgeDocuments.
            val keyword = params["keyword"]
            val categoryId = params["category_id"]
            val dateFrom = params["date_from"]
            val dateTo = params["date_to"]
            val scope = params["scope"]
            // A missing or non-numeric limit such as "abc" becomes 50, while zero or negative
            // numbers pass through unchanged.
            val limit = params["limit"]?.toIntOrNull() ?: 50

            val documents = store.searchKnowledgeDocuments(
                keyword = keyword,
                categoryId = categoryId,
                dateFrom = dateFrom,
                dateTo = dateTo,
                scope = scope,
                limit = limit
            )

            // totalCount is the size of the returned list and so is capped by limit: with limit 50
            // and 200 matches it reads 50.
            call.respond(ApiResponse.success(DocumentListResponse(
                documents = documents.map { d ->
                    DocumentSummary(
                        d.documentId,
                        d.title,
                        d.note,
                        d.chunkCount,
                        d.categoryId,
                        d.summary,
                        d.contentSize,
                        d.tags,
                        d.publishedAt
                    )
                },
                totalCount = documents.size
            )))
        }
    }
}
