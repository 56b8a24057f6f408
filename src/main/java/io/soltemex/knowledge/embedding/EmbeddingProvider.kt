package io.soltemex.knowledge.embedding

/**
 * EmbeddingProvider — 텍스트를 벡터로 바꾸는 임베딩 엔진.
 *
 * A null model means [defaultModel].
 */
interface EmbeddingProvider {

    val providerName: String

    val defaultModel: String

    val supportedModels: List<String>

    /** Vector size of the model */
    fun getDimensions(model: String? = null): Int

    suspend fun embed(text: String, model: String? = null): Embedding

    suspend fun embedBatch(texts: List<String>, model: String? = null): EmbeddingResponse

    suspend fun isAvailable(): Boolean
}
