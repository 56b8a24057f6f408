package io.soltemex.knowledge.retrieval

/**
 * Reranker — 후보 히트를 질의에 맞춰 다시 정렬한다 (best first).
 */
interface Reranker {
    suspend fun rerank(query: String, hits: List<SearchHit>): List<SearchHit>
}
