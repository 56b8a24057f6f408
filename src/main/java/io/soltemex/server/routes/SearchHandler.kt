/*
 * Runs a similarity search. It looks up the knowledge pipeline, reads a SearchRequest and passes
 * query, topK as limit, minScore and filter to search. It then maps each hit into a
 * SearchResultItem. This handler has no admin or quota check, unlike batch ingest.
 */
package io.soltemex.server.routes

import io.soltemex.server.routes.KnowledgeRoutes.requirePipeline
import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.SearchRequest
import io.soltemex.server.dto.knowledge.SearchResponse
import io.soltemex.server.dto.knowledge.SearchResultItem

/**
 * 유사도 검색 핸들러
 *
 * WHY: 쿼리 기반 유사도 검색을 실행한다.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.searchHandler() {
    val call = this.context
    val pipelineContext = this
    // A null pipeline ends the handler before the request body is received.
    val kb = pipelineContext.requirePipeline() ?: return

    val req = call.receive<SearchRequest>()

    val result = kb.search(
        query = req.query,
        limit = req.topK,
        minScore = req.minScore,
        filter = req.filter
    )

    // No status is given, so Ktor answers 200 OK. The title is read from the chunk metadata under
    // the "title" key, and total comes from totalFound rather than the number of hits.
    call.respond(
        ApiResponse.success(
            SearchResponse(
                query = result.query,
                hits = result.hits.map { hit ->
                    SearchResultItem(
                        documentId = hit.documentId,
                        chunkIndex = hit.chunk.index,
                        content = hit.text,
                        score = hit.score,
                        title = hit.chunk.metadata["title"],
                        metadata = hit.chunk.metadata
                    )
                },
                total = result.totalFound
            )
        )
    )
}
