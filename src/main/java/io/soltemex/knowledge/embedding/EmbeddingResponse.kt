package io.soltemex.knowledge.embedding

/**
 * 한 번의 임베딩 호출 결과. embeddings follow the order of the input texts.
 *
 * @property usage 사용 토큰 수 (프로바이더가 알려주지 않으면 null)
 */
class EmbeddingResponse(
    val embeddings: List<Embedding>,
    val model: String,
    val usage: Int? = null
)
