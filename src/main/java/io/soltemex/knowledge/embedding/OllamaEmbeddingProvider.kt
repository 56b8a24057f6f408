/*
 * Turns texts into float vectors by posting them to an Ollama server's /api/embed endpoint and
 * reading the "embeddings" array from the JSON reply. Single-text embed goes through embedBatch
 * and keeps only the first vector. Each vector is wrapped with a random UUID, the input text at
 * the same position, and model and provider metadata. One HTTP client is shared by every call
 * until close() releases it. isAvailable probes /api/tags and reports any thrown exception as
 * false.
 */
package io.soltemex.knowledge.embedding

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.float
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.buildJsonObject
import java.io.IOException
import java.util.UUID

/**
 * Ollama 기반 임베딩 프로바이더
 *
 * Ollama API를 통해 임베딩 생성.
 * @param baseUrl Ollama 서버 URL (기본값: http://localhost:11434)
 * @param defaultModel 기본 모델명
 */
class OllamaEmbeddingProvider(
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = "nomic-embed-text"
) : EmbeddingProvider {

    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }

    /**
     * Parser used only for reply bodies; ignoreUnknownKeys lets fields other than "embeddings" in
     * the reply pass without error.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override val providerName: String = "ollama"

    override val supportedModels: List<String> = listOf(
        "nomic-embed-text",
        "mxbai-embed-large",
        "all-minilm"
    )

    /**
     * Falls back in two steps: an unknown model such as "foo" uses the default model's entry, and
     * if that is also absent the result is 768.
     */
    override fun getDimensions(model: String?): Int {
        val modelName = model ?: defaultModel
        return EmbeddingDimensions.DIMENSIONS[modelName]
            ?: EmbeddingDimensions.DIMENSIONS[defaultModel]
            ?: 768
    }

    override suspend fun embed(text: String, model: String?): Embedding {
        // first() throws NoSuchElementException if the server returns an empty embeddings array.
        return embedBatch(listOf(text), model).embeddings.first()
    }

    override suspend fun embedBatch(texts: List<String>, model: String?): EmbeddingResponse {
        val modelName = model ?: defaultModel

        // All texts go in one request, so a batch of n inputs is expected to come back as n
        // vectors in the same order.
        val response = httpClient.post("$baseUrl/api/embed") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("model", modelName)
                putJsonArray("input") {
                    texts.forEach { add(it) }
                }
            }.toString())
        }

        // Any status other than 200 becomes an EmbeddingException carrying both the status and the
        // raw body text.
        if (response.status != HttpStatusCode.OK) {
            throw EmbeddingException("Ollama API error: ${response.status} - ${response.bodyAsText()}")
        }

        val responseText = response.bodyAsText()

        // Parse response
        val jsonResponse = json.parseToJsonElement(responseText).jsonObject
        // A missing field is reported explicitly; a field that is present but not an array fails
        // inside jsonArray instead.
        val embeddingsArray = jsonResponse["embeddings"]?.jsonArray
            ?: throw EmbeddingException("Invalid response: missing 'embeddings' field")

        // The index pairs each vector with its input text; if the server returns more vectors than
        // inputs, getOrNull leaves text as null for the extra ones.
        val embeddings = embeddingsArray.mapIndexed { index, embeddingElement ->
            val vector = embeddingElement.jsonArray.map { it.jsonPrimitive.float }.toFloatArray()
            Embedding(
                id = UUID.randomUUID().toString(),
                vector = vector,
                text = texts.getOrNull(index),
                metadata = mapOf(
                    "model" to modelName,
                    "provider" to "ollama"
                )
            )
        }

        return EmbeddingResponse(
            embeddings,
            modelName,
            null
        )
    }

    override suspend fun isAvailable(): Boolean {
        return try {
            // Any 200 reply counts as available; the body is not inspected.
            val response = httpClient.get("$baseUrl/api/tags")
            response.status == HttpStatusCode.OK
        } catch (e: Exception) {
            false
        }
    }

    @Throws(IOException::class)
    fun close() {
        httpClient.close()
    }

    companion object {
        const val DEFAULT_BASE_URL = "http://localhost:11434"

        /**
         * 환경변수에서 설정 로드
         *
         * @param envVar baseUrl 환경변수 이름 (기본: SOLTEMEX_OLLAMA_URL)
         * @param defaultModel 기본 모델명
         * @return OllamaEmbeddingProvider 인스턴스
         */
        fun create(
            envVar: String = "SOLTEMEX_OLLAMA_URL",
            defaultModel: String = "nomic-embed-text"
        ): OllamaEmbeddingProvider {
            // An unset variable falls back to the local default URL.
            val baseUrl = System.getenv(envVar) ?: DEFAULT_BASE_URL
            return OllamaEmbeddingProvider(baseUrl, defaultModel)
        }
    }
}
