package io.soltemex.knowledge.retrieval

/**
 * RerankingRetriever - 재순위 조합기
 *
 * Base Retriever로 넓게 검색 후, Reranker로 정밀 재순위합니다.
 *
 * 파이프라인:
 *   Base Retriever (topK = requestedTopK * 3) → Reranker → 상위 topK 반환
 *
 * @param retriever 기본 검색기
 * @param reranker 재순위 엔진
 */
class RerankingRetriever(
    private val retriever: Retriever,
    private val reranker: Reranker
) : Retriever {

    override suspend fun retrieve(
        query: String,
        topK: Int,
        threshold: Float,
        filters: Map<String, String>?
    ): SearchResult {
        // 넓게 검색 (topK * 3)
        val step1TopK = topK * 3
        // Fetches three times topK so the reranker can promote candidates the base order placed
        // lower; topK 5 pulls 15.
        val step1 = retriever.retrieve(query, step1TopK, threshold, filters)

        // 재순위
        val reranked = reranker.rerank(query, step1.hits)

        // 최종 topK
        val finalHits = reranked.take(topK)

        // totalFound is the reranked candidate count, so it can exceed the number of returned
        // hits.
        return SearchResult(
            query = query,
            hits = finalHits,
            totalFound = reranked.size
        )
    }

    override suspend fun retrieve(
        queries: List<String>,
        topK: Int,
        threshold: Float,
        filters: Map<String, String>?
    ): SearchResult {
        val step1TopK = topK * 3
        val step1 = retriever.retrieve(queries, step1TopK, threshold, filters)
        // The reranker scores against all queries joined by spaces, while the result keeps the
        // base retriever's query text.
        val queryKey = queries.joinToString(" ")
        val reranked = reranker.rerank(queryKey, step1.hits)

        return SearchResult(
            query = step1.query,
            hits = reranked.take(topK),
            totalFound = reranked.size
        )
    }
}
