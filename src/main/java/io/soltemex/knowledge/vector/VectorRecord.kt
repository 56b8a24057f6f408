package io.soltemex.knowledge.vector

/**
 * 벡터 저장소의 한 항목: 조각 하나의 임베딩과 원문.
 *
 * @property source 원본 문서 id (removeBySource의 단위)
 * @property chunkIndex 문서 안의 조각 순번
 */
class VectorRecord(
    val id: String,
    val embedding: FloatArray,
    val text: String,
    val source: String,
    val chunkIndex: Int = 0,
    val metadata: Map<String, String> = emptyMap()
)
