package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 문서 등록 요청. documentId 가 없으면 새 UUID 가 부여된다.
 */
@Serializable
data class IngestRequest(
    val content: String,
    val documentId: String? = null,
    val title: String? = null,
    val metadata: Map<String, String> = emptyMap(),
    val publishedAt: String? = null
)
