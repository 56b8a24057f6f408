package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 문서 등록 결과. 앞의 네 인자(documentId, status, chunkCount, success)는 위치 순서로도 전달된다.
 */
@Serializable
data class IngestResponse(
    val documentId: String,
    val status: String? = null,
    val chunkCount: Int = 0,
    val success: Boolean = true,
    val title: String? = null,
    val fileName: String? = null,
    val error: String? = null,
    val detail: String? = null,
    val contentHash: String? = null,
    val firstIngest: Boolean? = null
)
