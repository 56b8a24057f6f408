package io.soltemex.knowledge.chunk

/**
 * 문서 조각 하나. id is "{sourceId}#{index}", so it is unique across documents.
 */
data class Chunk(
    val id: String,
    val sourceId: String,
    val index: Int,
    val text: String,
    val metadata: Map<String, String> = emptyMap()
)
