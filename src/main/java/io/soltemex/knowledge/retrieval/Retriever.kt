package io.soltemex.knowledge.retrieval

/**
 * Retriever — 질의로 조각을 찾는 검색기.
 *
 * topK is the maximum number of hits, threshold the minimum score, filters a metadata match (null
 * means no filter).
 */
interface Retriever {

    suspend fun retrieve(query: String, topK: Int, threshold: Float, filters: Map<String, String>?): SearchResult

    /** Several queries, merged into one result */
    suspend fun retrieve(queries: List<String>, topK: Int, threshold: Float, filters: Map<String, String>?): SearchResult
}
