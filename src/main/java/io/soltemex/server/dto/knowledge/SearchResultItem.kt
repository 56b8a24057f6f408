package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 검색 결과의 한 청크
 */
@Serializable
data class SearchResultItem(
    val documentId: String,
    val chunkIndex: Int,
    val content: String,
    val score: Float,
    val title: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
