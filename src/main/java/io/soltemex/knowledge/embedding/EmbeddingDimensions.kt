package io.soltemex.knowledge.embedding

/**
 * 알려진 임베딩 모델의 벡터 차원 수.
 */
object EmbeddingDimensions {
    val DIMENSIONS: Map<String, Int> = mapOf(
        "gemini-embedding-001" to 3072,
        "nomic-embed-text" to 768,
        "mxbai-embed-large" to 1024,
        "all-minilm" to 384
    )
}
