package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 검색 결과
 */
@Serializable
data class SearchResponse(
    val query: String,
    val hits: List<SearchResultItem>,
    val total: Int
)
