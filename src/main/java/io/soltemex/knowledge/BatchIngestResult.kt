package io.soltemex.knowledge

/**
 * 여러 문서 ingest 결과의 합계.
 */
data class BatchIngestResult(
    val results: List<IngestResult>,
    val total: Int,
    val succeeded: Int,
    val failed: Int,
    val totalChunks: Int
)
