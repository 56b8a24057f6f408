/*
 * Answers retrieval requests by dense vector search: each query is embedded, and the vector store
 * returns scored hits filtered by the threshold and filters. The multi-query overload runs the
 * single-query path concurrently for every query, keeps each document's best-scoring hit, then
 * re-sorts and trims to topK.
 */
package io.soltemex.knowledge.retrieval

import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.knowledge.vector.VectorStore

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * EmbeddingRetriever - Dense/벡터 검색기
 *
 * 질의를 벡터로 변환한 후 VectorStore에서 유사도 검색합니다.
 *
 * @param embedder 임베딩 엔진
 * @param vectorStore 벡터 저장소
 */
class EmbeddingRetriever(
    private val embedder: EmbeddingProvider,
    private val vectorStore: VectorStore
) : Retriever {

    override suspend fun retrieve(
        query: String,
        topK: Int,
        threshold: Float,
        filters: Map<String, String>?
    ): SearchResult {
        val queryEmbedding = embedder.embed(query)
        val vectorHits = vectorStore.search(
            embedding = queryEmbedding.vector,
            topK = topK,
            minScore = threshold,
            filter = filters
        )

        val hits = vectorHits.map { SearchHit.fromVectorHit(it) }
        return SearchResult(
            query = query,
            hits = hits,
            totalFound = vectorHits.size
        )
    }

    override suspend fun retrieve(
        queries: List<String>,
        topK: Int,
        threshold: Float,
        filters: Map<String, String>?
    ): SearchResult {
        if (queries.isEmpty()) {
            // An empty query list returns an empty result without calling the embedder or store.
            return SearchResult(query = "", hits = emptyList(), totalFound = 0)
        }

        val mergedByDocId = linkedMapOf<String, SearchHit>()
        // If any query fails, coroutineScope cancels the other searches and rethrows.
        val results = coroutineScope {
            queries.map { query ->
                async { retrieve(query, topK, threshold, filters) }
            }.awaitAll()
        }
        // 문서별로 가장 높은 점수의 히트만 유지
        for (result in results) {
            for (hit in result.hits) {
                val existing = mergedByDocId[hit.id]
                // Strict comparison keeps the first-seen hit on ties; for example, document A at
                // 0.7 and then 0.9 keeps 0.9.
                if (existing == null || hit.score > existing.score) {
                    mergedByDocId[hit.id] = hit
                }
            }
        }

        val merged = mergedByDocId.values
            .sortedByDescending { it.score }
            .take(topK)

        val query = queries.joinToString(" | ")
        // totalFound counts hits after trimming, so it is at most topK.
        return SearchResult(query = query, hits = merged, totalFound = merged.size)
    }
}
