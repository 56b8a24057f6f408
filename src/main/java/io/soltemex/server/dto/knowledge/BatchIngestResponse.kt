package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 일괄 등록 결과 — 문서별 결과를 포함한다.
 */
@Serializable
data class BatchIngestResponse(
    val succeeded: Int,
    val failed: Int,
    val total: Int,
    val results: List<IngestResponse> = emptyList()
)
