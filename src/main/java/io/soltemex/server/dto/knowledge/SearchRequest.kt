package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 검색 요청 — topK, minScore, filter 는 생략 가능.
 */
@Serializable
data class SearchRequest(
    val query: String,
    val topK: Int = 5,
    val minScore: Float = 0.3f,
    val filter: Map<String, String>? = null
)
