package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 여러 문서를 한 번에 등록하는 요청
 */
@Serializable
data class BatchIngestRequest(
    val documents: List<IngestRequest>
)
