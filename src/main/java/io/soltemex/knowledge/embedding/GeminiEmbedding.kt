/*
 * Turns text into float vectors by posting JSON to an embeddings REST service over one shared Ktor
 * CIO client. embed wraps a single text into embedBatch. embedBatch sends a single text to the
 * embedContent endpoint through postSingleEmbedding, and any other count to batchEmbedContents,
 * whose reply parseBatchResponse maps back onto the inputs by position. Both paths pass the API
 * key as a "key" query parameter and throw EmbeddingException on a non-200 status or a missing
 * field. Each result gets a random UUID plus model and provider metadata, and close releases the
 * client after the last request.
 */
package io.soltemex.knowledge.embedding

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.UUID

/**
 * Gemini Embedding Provider
 *
 * 구글 Gemini Embedding API 지원
 *
 * ## 지원 모델
 * - gemini-embedding-001 (기본, 3072차원)
 *
 * ## 특징
 * - REST API 기반 (API 키 사용)
 * - 단일/배치 임베딩 모두 지원
 */
class GeminiEmbedding(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = "gemini-embedding-001"
) : EmbeddingProvider {

    override val providerName = "gemini"

    override val supportedModels = listOf(
        "gemini-embedding-001"
    )

    /**
     * Created once per instance and shared by every call; the 60-second request and socket limits
     * cover a whole batch, while connecting must finish within 10 seconds.
     */
    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = false
                isLenient = true
                ignoreUnknownKeys = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 60_000
        }
    }

    /**
     * Parses response bodies into generic JSON trees, which the methods below then walk field by
     * field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Falls back in two steps: an unknown model uses the default model's entry, and if that is
     * also absent the result is 3072; getDimensions(null) looks up defaultModel directly.
     */
    override fun getDimensions(model: String?): Int {
        val m = model ?: defaultModel
        return EmbeddingDimensions.DIMENSIONS[m] ?: EmbeddingDimensions.DIMENSIONS[defaultModel] ?: 3072
    }

    /**
     * Takes the only element of a one-item batch, which embedBatch routes to the single-text
     * endpoint.
     */
    override suspend fun embed(text: String, model: String?): Embedding {
        val response = embedBatch(listOf(text), model)
        return response.embeddings.first()
    }

    override suspend fun embedBatch(texts: List<String>, model: String?): EmbeddingResponse {
        val m = model ?: defaultModel
        val modelPath = "models/$m"

        // The single-text endpoint answers with one "embedding" object rather than an "embeddings"
        // array, so it needs its own request and parsing path.
        if (texts.size == 1) {
            return postSingleEmbedding(texts.first(), m, modelPath)
        }

        // 배치 임베딩 (batchEmbedContents API)
        val requestBody = buildJsonObject {
            // Requests keep the order of texts, and parseBatchResponse relies on that same order
            // to pair vectors with their source text.
            putJsonArray("requests") {
                texts.forEach { text ->
                    addJsonObject {
                        put("model", modelPath)
                        putJsonObject("content") {
                            putJsonArray("parts") {
                                addJsonObject { put("text", text) }
                            }
                        }
                    }
                }
            }
        }

        // For example, model gemini-embedding-001 gives the path models/gemini-embedding-001 and a
        // POST to baseUrl/v1beta/models/gemini-embedding-001:batchEmbedContents.
        val url = "${baseUrl}/v1beta/$modelPath:batchEmbedContents"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            parameter("key", apiKey)
            setBody(requestBody.toString())
        }

        // Any status other than 200, including other 2xx codes, is treated as failure, and the raw
        // body goes into the message.
        if (response.status != HttpStatusCode.OK) {
            val errorText = response.bodyAsText()
            throw EmbeddingException("Gemini batch embedding error: ${response.status} - $errorText")
        }

        return parseBatchResponse(response.bodyAsText(), m, texts)
    }

    private suspend fun postSingleEmbedding(text: String, model: String, modelPath: String): EmbeddingResponse {
        val requestBody = buildJsonObject {
            put("model", modelPath)
            putJsonObject("content") {
                putJsonArray("parts") {
                    addJsonObject { put("text", text) }
                }
            }
        }

        val url = "${baseUrl}/v1beta/$modelPath:embedContent"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            parameter("key", apiKey)
            setBody(requestBody.toString())
        }

        if (response.status != HttpStatusCode.OK) {
            val errorText = response.bodyAsText()
            throw EmbeddingException("Gemini embedding error: ${response.status} - $errorText")
        }

        // Expects an object shaped as embedding.values holding numbers; each entry is read as a
        // float, and a non-numeric entry makes the conversion throw.
        val responseJson = json.parseToJsonElement(response.bodyAsText()).jsonObject
        val embeddingObject = responseJson["embedding"]?.jsonObject
            ?: throw EmbeddingException("Invalid response: missing 'embedding' field")
        val values = embeddingObject["values"]?.jsonArray
            ?: throw EmbeddingException("Invalid response: missing 'values' field")

        val vector = values.map { it.jsonPrimitive.float }.toFloatArray()
        val embedding = Embedding(
            id = UUID.randomUUID().toString(),
            vector = vector,
            text = text,
            metadata = mapOf("model" to model, "provider" to providerName)
        )

        // usage stays null because token counts are never read from the response.
        return EmbeddingResponse(
            embeddings = listOf(embedding),
            model = model,
            usage = null
        )
    }

    /**
     * Embedding i gets texts[i]; if the server returns more entries than texts, the extras get a
     * null text, and fewer entries simply yield a shorter list without error.
     */
    private fun parseBatchResponse(body: String, model: String, texts: List<String>): EmbeddingResponse {
        val responseJson = json.parseToJsonElement(body).jsonObject
        val embeddingsArray = responseJson["embeddings"]?.jsonArray
            ?: throw EmbeddingException("Invalid response: missing 'embeddings' field")

        val embeddings = embeddingsArray.mapIndexed { index, element ->
            val values = element.jsonObject["values"]?.jsonArray
                ?: throw EmbeddingException("Invalid response: missing 'values' field in embedding $index")

            val vector = values.map { it.jsonPrimitive.float }.toFloatArray()
            Embedding(
                id = UUID.randomUUID().toString(),
                vector = vector,
                text = texts.getOrNull(index),
                metadata = mapOf("model" to model, "provider" to providerName)
            )
        }

        return EmbeddingResponse(
            embeddings = embeddings,
            model = model,
            usage = null
        )
    }

    /**
     * Probes by embedding a real text, so each check makes a full network request; any exception,
     * including timeouts and rejected keys, maps to false.
     */
    override suspend fun isAvailable(): Boolean {
        return try {
            embed("test")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun close() {
        httpClient.close()
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com"

        /**
         * Rejects a blank key up front with IllegalStateException rather than waiting for the
         * first request to fail; baseUrl always takes the default here.
         */
        fun create(apiKey: String, defaultModel: String = "gemini-embedding-001") =
            GeminiEmbedding(
                apiKey = apiKey.ifBlank { throw IllegalStateException("Gemini Embedding apiKey 부재") },
                defaultModel = defaultModel
            )
    }
}
