package io.soltemex.knowledge.embedding

/**
 * 텍스트 하나의 임베딩 벡터.
 *
 * @property text 임베딩한 원문 (응답이 입력보다 많으면 null)
 */
class Embedding(
    val id: String,
    val vector: FloatArray,
    val text: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
