package io.soltemex.knowledge.retrieval

/**
 * 검색 결과. hits are ordered best first; totalFound is what the retriever found before its final cut
 * (see each Retriever for the exact count).
 */
data class SearchResult(
    val query: String,
    val hits: List<SearchHit>,
    val totalFound: Int
)
