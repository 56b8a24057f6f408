package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 문서 목록. 호출측마다 개수를 count, totalCount, total 로 부르므로 셋 다 싣는다.
 */
@Serializable
data class DocumentListResponse(
    val documents: List<DocumentSummary>,
    val count: Int = documents.size,
    val totalCount: Int = documents.size,
    val total: Int = documents.size
)
