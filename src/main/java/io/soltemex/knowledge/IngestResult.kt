package io.soltemex.knowledge

/**
 * 문서 한 건의 ingest 결과. A failed ingest stores nothing and carries the error message.
 */
data class IngestResult(
    val documentId: String,
    val title: String?,
    val chunkCount: Int,
    val success: Boolean,
    val error: String? = null
)
