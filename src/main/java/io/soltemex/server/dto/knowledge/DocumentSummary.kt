package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 문서 목록의 한 항목 — 앞의 아홉 인자는 위치 순서로도 전달된다. description 은 note 를 달리 부르는 이름이다.
 */
@Serializable
data class DocumentSummary(
    val documentId: String,
    val title: String,
    val note: String? = null,
    val chunkCount: Int = 0,
    val categoryId: String? = null,
    val summary: String? = null,
    val contentSize: Int = 0,
    val tags: String? = null,
    val publishedAt: String? = null,
    val description: String? = null
)
