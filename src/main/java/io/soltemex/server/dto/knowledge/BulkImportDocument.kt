package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 대량 가져오기의 한 문서. documentId 가 없으면 새 UUID 가 부여된다.
 */
@Serializable
data class BulkImportDocument(
    val title: String,
    val content: String,
    val documentId: String? = null,
    val scope: String = "global",
    val note: String? = null,
    val categoryId: String? = null,
    val tags: String? = null,
    val publishedAt: String? = null
)
