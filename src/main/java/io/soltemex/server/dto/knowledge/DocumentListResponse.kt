package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 문서 목록과 전체 개수.
 */
@Serializable
data class DocumentListResponse(
    val documents: List<DocumentSummary>,
    val totalCount: Int = documents.size
)
