package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64

/**
 * Ollama Provider — 로컬 Ollama 서버 (/api/chat) LlmProvider 구현.
 *
 * - 엔드포인트: POST {baseUrl}/api/chat (stream=false), 모델 목록: GET {baseUrl}/api/tags
 * - 서버 주소: baseUrl 인자, 없으면 OLLAMA_HOST, 없으면 http://localhost:11434
 * - 응답: message.content, 토큰: prompt_eval_count / eval_count, done_reason (length → length)
 */
class OllamaProvider(
    private val baseUrl: String = defaultBaseUrl(),
    override val defaultModel: String,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) : LlmProvider {

    companion object {
        const val DEFAULT_MAX_TOKENS = 4096
        const val DEFAULT_TIMEOUT_MS = 300_000L

        /** OLLAMA_HOST (host:port 또는 URL), 없으면 localhost 기본 포트 */
        fun defaultBaseUrl(): String {
            val host = System.getenv("OLLAMA_HOST")?.takeIf { it.isNotBlank() } ?: return "http://localhost:11434"
            return (if (host.startsWith("http")) host else "http://$host").trimEnd('/')
        }

        fun fromEnv(model: String, baseUrl: String? = null, maxTokens: Int = DEFAULT_MAX_TOKENS): OllamaProvider =
            OllamaProvider(
                baseUrl = baseUrl?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: defaultBaseUrl(),
                defaultModel = model,
                defaultMaxTokens = maxTokens
            )

        /** Ollama 서버가 응답하는가 (GET /api/tags, 2초) */
        fun isAvailable(baseUrl: String = defaultBaseUrl()): Boolean =
            ProviderHttp.getOrNull("$baseUrl/api/tags", timeoutMs = 2_000) != null

        /** 설치된 모델 이름 목록 (서버가 없으면 빈 목록) */
        fun listModels(baseUrl: String = defaultBaseUrl()): List<String> =
            ProviderHttp.getOrNull("$baseUrl/api/tags", timeoutMs = 2_000)
                ?.get("models")?.jsonArray
                ?.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }
                ?: emptyList()

        /**
         * FAST tier 용 모델 자동 선정: embedding 모델을 빼고, 이름의 크기 태그(:7b 등)가 7B 에 가장 가까운 모델.
         * 크기 태그가 없는 모델은 후보가 없을 때만. 모델이 없으면 null.
         */
        fun autoSelectFastModel(baseUrl: String = defaultBaseUrl()): String? {
            val models = listModels(baseUrl).filter { !it.contains("embed", ignoreCase = true) }
            val sizeRegex = Regex(":(\\d+(\\.\\d+)?)b")
            val sized = models.mapNotNull { id -> sizeRegex.find(id)?.groupValues?.get(1)?.toDoubleOrNull()?.let { id to it } }
            return sized.minByOrNull { (_, size) -> kotlin.math.abs(size - 7.0) }?.first ?: models.firstOrNull()
        }
    }

    override suspend fun call(request: LlmRequest): LlmResponse {
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val body = buildJsonObject {
            put("model", model)
            put("stream", false)
            putJsonObject("options") {
                put("num_predict", maxTokens)
                request.params["temperature"]?.toDoubleOrNull()?.let { put("temperature", it) }
            }
            putJsonArray("messages") {
                val systemText = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
                    .filter { it.isNotBlank() }.joinToString("\n\n")
                if (systemText.isNotBlank()) addJsonObject { put("role", "system"); put("content", systemText) }
                val messages = request.messages
                if (messages == null) {
                    addJsonObject {
                        put("role", "user")
                        put("content", request.prompt)
                        if (request.images.isNotEmpty()) putJsonArray("images") {
                            for (img in request.images) add(kotlinx.serialization.json.JsonPrimitive(Base64.getEncoder().encodeToString(img.data)))
                        }
                    }
                } else {
                    for (msg in messages) if (msg.role != LlmMessage.Role.SYSTEM) addJsonObject {
                        // tool_result 는 role "tool" 로 결과 텍스트를 보낸다
                        if (msg.role == LlmMessage.Role.TOOL_RESULT) {
                            put("role", "tool")
                            put("content", msg.toolResultContent ?: msg.content)
                        } else {
                            put("role", msg.role)
                            put("content", msg.content)
                        }
                    }
                }
            }
        }
        val json = ProviderHttp.postJson("Ollama", "$baseUrl/api/chat", emptyMap(), body, request.timeoutMs ?: timeoutMs)
        return parseResponse(json, model)
    }

    private fun parseResponse(json: JsonObject, model: String): LlmResponse {
        val content = json["message"]?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull ?: ""
        val finishReason = when (json["done_reason"]?.jsonPrimitive?.contentOrNull) {
            "length" -> "length"
            else -> "stop"
        }
        return LlmResponse(
            content = content,
            finishReason = finishReason,
            usage = LlmUsage.of(
                json["prompt_eval_count"]?.jsonPrimitive?.intOrNull ?: 0,
                json["eval_count"]?.jsonPrimitive?.intOrNull ?: 0,
                model
            )
        )
    }

    /**
     * Returns true without stopping anything.
     */
    override suspend fun cancel(executionId: String): Boolean = true
}
