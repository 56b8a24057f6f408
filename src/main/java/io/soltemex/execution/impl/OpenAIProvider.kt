package io.soltemex.execution.impl

import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
 * OpenAI Provider — OpenAI Chat Completions API (및 호환 서버) LlmProvider 구현.
 *
 * - 엔드포인트: POST {baseUrl}/chat/completions, 인증: Authorization: Bearer {apiKey}
 * - 시스템 프롬프트: messages[0] role=system
 * - 역할: tool_result → role "tool" (tool_call_id), assistant 의 toolUseBlocks → tool_calls
 * - 도구: tools[] {type: function, function: {name, description, parameters}}
 * - 응답: choices[0].message 의 content / tool_calls, finish_reason (tool_calls → tool_use)
 */
class OpenAIProvider(
    private val apiKey: String = "",
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val label: String = "OpenAI"
) : LlmProvider {

    companion object {
        const val DEFAULT_BASE_URL = "https://api.openai.com/v1"
        const val DEFAULT_MODEL = "gpt-5.4-nano"
        const val DEFAULT_MAX_TOKENS = 4096
        const val DEFAULT_TIMEOUT_MS = 120_000L

        /**
         * Config 부트스트랩 팩토리. null / blank baseUrl 은 기본 엔드포인트.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            apiKey: String? = null,
            baseUrl: String? = null
        ): OpenAIProvider = OpenAIProvider(
            apiKey = apiKey ?: "",
            baseUrl = baseUrl?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: DEFAULT_BASE_URL,
            defaultModel = model,
            defaultMaxTokens = maxTokens
        )
    }

    private fun headers(): Map<String, String> =
        if (apiKey.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $apiKey")

    override suspend fun call(request: LlmRequest): LlmResponse {
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val body = buildJsonObject {
            put("model", model)
            put("max_completion_tokens", maxTokens)
            request.params["temperature"]?.toDoubleOrNull()?.let { put("temperature", it) }
            putJsonArray("messages") {
                val systemText = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
                    .filter { it.isNotBlank() }.joinToString("\n\n")
                if (systemText.isNotBlank()) addJsonObject { put("role", "system"); put("content", systemText) }
                val messages = request.messages
                if (messages == null) {
                    addJsonObject { put("role", "user"); put("content", userContent(request)) }
                } else {
                    for (msg in messages) if (msg.role != LlmMessage.Role.SYSTEM) add(toOpenAiMessage(msg))
                }
            }
            if (!request.tools.isNullOrEmpty()) {
                putJsonArray("tools") {
                    for (tool in request.tools) addJsonObject {
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", tool.name)
                            put("description", tool.description)
                            put("parameters", tool.parameters)
                        }
                    }
                }
                request.toolChoice?.let { put("tool_choice", it) }
            }
        }
        val json = ProviderHttp.postJson(label, "$baseUrl/chat/completions", headers(), body, request.timeoutMs ?: timeoutMs)
        return parseResponse(json, model).also {
            val tag = request.perfTag?.let { t -> " | tag=$t" } ?: ""
            println("[PERF-LLM] ${label.lowercase()} model=$model | input=${it.usage.promptTokens} output=${it.usage.completionTokens} | response=${it.content.length} chars$tag")
        }
    }

    /** 텍스트만이면 문자열, 이미지가 있으면 [text, image_url(data URI)…] 파트 배열 */
    private fun userContent(request: LlmRequest) = if (request.images.isEmpty()) {
        JsonPrimitive(request.prompt)
    } else {
        JsonArray(buildList {
            add(buildJsonObject { put("type", "text"); put("text", request.prompt) })
            for (img in request.images) add(buildJsonObject {
                put("type", "image_url")
                putJsonObject("image_url") {
                    put("url", "data:${img.mimeType};base64," + Base64.getEncoder().encodeToString(img.data))
                }
            })
        })
    }

    private fun toOpenAiMessage(msg: LlmMessage): JsonObject = buildJsonObject {
        when {
            msg.role == LlmMessage.Role.TOOL_RESULT -> {
                put("role", "tool")
                put("tool_call_id", msg.toolResultId ?: msg.toolCallId ?: "")
                put("content", msg.toolResultContent ?: msg.content)
            }
            msg.role == LlmMessage.Role.ASSISTANT && !msg.toolUseBlocks.isNullOrEmpty() -> {
                put("role", "assistant")
                put("content", msg.content)
                putJsonArray("tool_calls") {
                    for (tu in msg.toolUseBlocks) addJsonObject {
                        put("id", tu.id)
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", tu.name)
                            put("arguments", tu.input.toString())
                        }
                    }
                }
            }
            else -> {
                put("role", msg.role)
                put("content", msg.content)
            }
        }
    }

    private fun parseResponse(json: JsonObject, model: String): LlmResponse {
        val choice = json["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: throw LlmProviderException(io.soltemex.execution.ErrorCategory.EXTERNAL_SERVICE_ERROR,
                "EMPTY_RESPONSE", "$label returned no choices")
        val message = choice["message"]?.jsonObject
        val content = message?.get("content")?.let { (it as? JsonPrimitive)?.contentOrNull } ?: ""
        val toolUses = message?.get("tool_calls")?.jsonArray?.mapNotNull { call ->
            val fn = call.jsonObject["function"]?.jsonObject ?: return@mapNotNull null
            val args = fn["arguments"]?.jsonPrimitive?.contentOrNull.orEmpty()
            ToolUseBlock(
                id = call.jsonObject["id"]?.jsonPrimitive?.contentOrNull ?: "",
                name = fn["name"]?.jsonPrimitive?.contentOrNull ?: "",
                input = runCatching { Json.parseToJsonElement(args).jsonObject }.getOrElse { JsonObject(emptyMap()) }
            )
        } ?: emptyList()
        val finishReason = when (val r = choice["finish_reason"]?.jsonPrimitive?.contentOrNull ?: "stop") {
            "tool_calls" -> "tool_use"
            else -> r
        }
        val usage = json["usage"]?.jsonObject
        val cached = usage?.get("prompt_tokens_details")?.jsonObject?.get("cached_tokens")?.jsonPrimitive?.intOrNull ?: 0
        return LlmResponse(
            content = content,
            finishReason = finishReason,
            usage = LlmUsage.of(
                usage?.get("prompt_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                usage?.get("completion_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                model
            ).copy(cacheReadTokens = cached),
            toolUseBlocks = toolUses
        )
    }

    /**
     * Returns true without stopping anything.
     */
    override suspend fun cancel(executionId: String): Boolean = true

    /**
     * OpenAI web_search (Responses API: tools [{type: web_search}]).
     * output[] message 의 output_text 가 text, url_citation annotation 이 sources. 실패는 isSuccess=false.
     */
    suspend fun nativeWebSearch(query: String, maxResults: Int = 5): NativeSearchResult {
        if (apiKey.isBlank()) return NativeSearchResult(false, "$label API key 미등록", "", emptyList())
        val body = buildJsonObject {
            put("model", defaultModel)
            put("input", query)
            putJsonArray("tools") { addJsonObject { put("type", "web_search") } }
        }
        val json = try {
            ProviderHttp.postJson(label, "$baseUrl/responses", headers(), body, 60_000L)
        } catch (e: LlmProviderException) {
            return NativeSearchResult(false, e.message, "", emptyList())
        }
        val texts = mutableListOf<String>()
        val sources = mutableListOf<NativeSearchSource>()
        for (item in json["output"]?.jsonArray.orEmpty()) {
            if (item.jsonObject["type"]?.jsonPrimitive?.contentOrNull != "message") continue
            for (part in item.jsonObject["content"]?.jsonArray.orEmpty()) {
                val p = part.jsonObject
                p["text"]?.jsonPrimitive?.contentOrNull?.let { texts += it }
                for (a in p["annotations"]?.jsonArray.orEmpty()) {
                    val url = a.jsonObject["url"]?.jsonPrimitive?.contentOrNull ?: continue
                    if (sources.none { it.url == url }) {
                        sources += NativeSearchSource(url, a.jsonObject["title"]?.jsonPrimitive?.contentOrNull ?: "")
                    }
                }
            }
        }
        return NativeSearchResult(true, null, texts.joinToString("\n\n"), sources.take(maxResults))
    }
}
