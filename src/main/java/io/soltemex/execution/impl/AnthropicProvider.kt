/*
 * Sends LlmRequest values to the Anthropic Messages API over ProviderHttp and converts the JSON
 * reply into an LlmResponse. call() builds the body from the model, the token limit, the system
 * text, the messages or a single prompt turn with images, and the optional tools; it posts the
 * body and then parses the text, the tool_use blocks, the stop reason and the token usage.
 * toAnthropicMessage maps each conversation message to the API's content-block form.
 * nativeWebSearch sends its own request with a server-side search tool and reports failures in its
 * result instead of throwing.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.governor.LlmMessage
import kotlinx.serialization.json.JsonArray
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
 * Anthropic Provider — Anthropic Messages API LlmProvider 구현.
 *
 * - 엔드포인트: POST {baseUrl}/v1/messages, 인증: x-api-key + anthropic-version
 * - 시스템 프롬프트: system
 * - 역할: tool_result → user 의 tool_result 블록, assistant 의 toolUseBlocks → tool_use 블록
 * - 도구: tools[] {name, description, input_schema}
 * - 응답: content[] 의 text / tool_use, stop_reason: end_turn → stop, max_tokens → length
 */
class AnthropicProvider(
    private val apiKey: String = "",
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) : LlmProvider {

    companion object {
        const val DEFAULT_BASE_URL = "https://api.anthropic.com"
        const val DEFAULT_MODEL = "claude-sonnet-4-20250514"
        const val DEFAULT_MAX_TOKENS = 4096
        /**
         * Used when the request sets no timeoutMs of its own.
         */
        const val DEFAULT_TIMEOUT_MS = 120_000L
        const val API_VERSION = "2023-06-01"

        /**
         * Config 부트스트랩 팩토리. null / blank baseUrl 은 기본 엔드포인트.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            apiKey: String? = null,
            baseUrl: String? = null
        ): AnthropicProvider = AnthropicProvider(
            apiKey = apiKey ?: "",
            baseUrl = baseUrl?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: DEFAULT_BASE_URL,
            defaultModel = model,
            defaultMaxTokens = maxTokens
        )
    }

    /**
     * Sent on every request, including the web search one.
     */
    private fun headers() = mapOf("x-api-key" to apiKey, "anthropic-version" to API_VERSION)

    override suspend fun call(request: LlmRequest): LlmResponse {
        // With no key, the call fails before any network request, as a contract violation rather
        // than a provider error.
        if (apiKey.isBlank()) {
            throw LlmProviderException(ErrorCategory.CONTRACT_VIOLATION, "API_KEY_MISSING", "Anthropic API key is not set")
        }
        // A blank model falls back to defaultModel, and a maxTokens of 0 or less falls back to
        // defaultMaxTokens.
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val body = buildJsonObject {
            put("model", model)
            put("max_tokens", maxTokens)
            // temperature is sent only when the param parses as a number: "0.7" becomes 0.7, and
            // any text that does not parse is dropped.
            request.params["temperature"]?.toDoubleOrNull()?.let { put("temperature", it) }
            // The three system parts are joined with a blank line after blank and null parts are
            // removed. Example: "A", null, "B" gives "A\n\nB".
            val systemText = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
                .filter { it.isNotBlank() }.joinToString("\n\n")
            if (systemText.isNotBlank()) put("system", systemText)
            putJsonArray("messages") {
                val messages = request.messages
                // Without a message list, one user turn is sent with every image first and the
                // prompt text as its last block.
                if (messages == null) {
                    addJsonObject {
                        put("role", "user")
                        putJsonArray("content") {
                            for (img in request.images) addJsonObject {
                                put("type", "image")
                                putJsonObject("source") {
                                    put("type", "base64")
                                    put("media_type", img.mimeType)
                                    put("data", Base64.getEncoder().encodeToString(img.data))
                                }
                            }
                            addJsonObject { put("type", "text"); put("text", request.prompt) }
                        }
                    }
                } else {
                    // Messages with the SYSTEM role are skipped, so system text reaches the API
                    // only through the request's system prompt fields.
                    for (msg in messages) if (msg.role != LlmMessage.Role.SYSTEM) add(toAnthropicMessage(msg))
                }
            }
            // tool_choice is set only inside this block, so a toolChoice given without any tools
            // is not sent.
            if (!request.tools.isNullOrEmpty()) {
                putJsonArray("tools") {
                    for (tool in request.tools) addJsonObject {
                        put("name", tool.name)
                        put("description", tool.description)
                        put("input_schema", tool.parameters)
                    }
                }
                // "auto" / "any" / 도구 이름
                request.toolChoice?.let { choice ->
                    putJsonObject("tool_choice") {
                        // "auto" becomes {"type":"auto"}; any other value is taken as a tool name,
                        // so "search" becomes {"type":"tool","name":"search"}.
                        if (choice == "auto" || choice == "any") put("type", choice)
                        else { put("type", "tool"); put("name", choice) }
                    }
                }
            }
        }
        val json = ProviderHttp.postJson("Anthropic", "$baseUrl/v1/messages", headers(), body, request.timeoutMs ?: timeoutMs)
        // Logs token usage and reply length per call; the tag suffix appears only when the request
        // has a perfTag.
        return parseResponse(json, model).also {
            val tag = request.perfTag?.let { t -> " | tag=$t" } ?: ""
            println("[PERF-LLM] anthropic model=$model | input=${it.usage.promptTokens} output=${it.usage.completionTokens} | response=${it.content.length} chars$tag")
        }
    }

    private fun toAnthropicMessage(msg: LlmMessage): JsonObject = buildJsonObject {
        when {
            msg.role == LlmMessage.Role.TOOL_RESULT -> {
                put("role", "user")
                putJsonArray("content") {
                    addJsonObject {
                        put("type", "tool_result")
                        // The id falls back from toolResultId to toolCallId and then to an empty
                        // string; the content falls back from toolResultContent to the plain
                        // content.
                        put("tool_use_id", msg.toolResultId ?: msg.toolCallId ?: "")
                        put("content", msg.toolResultContent ?: msg.content)
                        if (msg.toolResultIsError) put("is_error", true)
                    }
                }
            }
            // An assistant turn with tool calls gets a text block only when it has visible text,
            // followed by one tool_use block per call, in order.
            msg.role == LlmMessage.Role.ASSISTANT && !msg.toolUseBlocks.isNullOrEmpty() -> {
                put("role", "assistant")
                putJsonArray("content") {
                    if (msg.content.isNotBlank()) addJsonObject { put("type", "text"); put("text", msg.content) }
                    for (tu in msg.toolUseBlocks) addJsonObject {
                        put("type", "tool_use")
                        put("id", tu.id)
                        put("name", tu.name)
                        put("input", tu.input)
                    }
                }
            }
            else -> {
                // Every other message is sent with plain role and content fields, with no content
                // blocks.
                put("role", msg.role)
                put("content", msg.content)
            }
        }
    }

    private fun parseResponse(json: JsonObject, model: String): LlmResponse {
        // A reply with no content array gives empty text and no tool calls.
        val blocks = json["content"]?.jsonArray ?: JsonArray(emptyList())
        // Text blocks are concatenated with no separator between them.
        val text = blocks.filter { it.jsonObject["type"]?.jsonPrimitive?.contentOrNull == "text" }
            .joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" }
        val toolUses = blocks.filter { it.jsonObject["type"]?.jsonPrimitive?.contentOrNull == "tool_use" }.map {
            val o = it.jsonObject
            // Missing ids or names become empty strings, and an input that is not an object
            // becomes an empty object.
            ToolUseBlock(
                id = o["id"]?.jsonPrimitive?.contentOrNull ?: "",
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                input = o["input"] as? JsonObject ?: JsonObject(emptyMap())
            )
        }
        // A missing stop_reason counts as end_turn and so maps to "stop"; values not mapped here,
        // such as "tool_use", are passed through unchanged.
        val finishReason = when (val r = json["stop_reason"]?.jsonPrimitive?.contentOrNull ?: "end_turn") {
            "end_turn", "stop_sequence" -> "stop"
            "max_tokens" -> "length"
            else -> r
        }
        // Missing usage fields count as 0, and cache read tokens are copied over from the reply.
        val usage = json["usage"]?.jsonObject
        return LlmResponse(
            content = text,
            finishReason = finishReason,
            usage = LlmUsage.of(
                usage?.get("input_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                usage?.get("output_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                model
            ).copy(cacheReadTokens = usage?.get("cache_read_input_tokens")?.jsonPrimitive?.intOrNull ?: 0),
            toolUseBlocks = toolUses
        )
    }

    /**
     * Returns true without stopping anything.
     */
    override suspend fun cancel(executionId: String): Boolean = true

    /**
     * Anthropic Web Search (server tool web_search). text 블록이 text, web_search_result 가 sources.
     * 실패는 isSuccess=false.
     */
    suspend fun nativeWebSearch(query: String, maxResults: Int = 5): NativeSearchResult {
        // Unlike call(), a missing key is reported as an unsuccessful result instead of thrown.
        if (apiKey.isBlank()) return NativeSearchResult(false, "Anthropic API key 미등록", "", emptyList())
        val body = buildJsonObject {
            put("model", defaultModel)
            put("max_tokens", defaultMaxTokens)
            putJsonArray("messages") { addJsonObject { put("role", "user"); put("content", query) } }
            putJsonArray("tools") {
                // max_uses limits how many searches the server may run for this single request.
                addJsonObject { put("type", "web_search_20250305"); put("name", "web_search"); put("max_uses", 3) }
            }
        }
        // Uses a fixed 60 s timeout. Only LlmProviderException becomes a failed result; any other
        // exception reaches the caller.
        val json = try {
            ProviderHttp.postJson("Anthropic", "$baseUrl/v1/messages", headers(), body, 60_000L)
        } catch (e: LlmProviderException) {
            return NativeSearchResult(false, e.message, "", emptyList())
        }
        val texts = mutableListOf<String>()
        val sources = mutableListOf<NativeSearchSource>()
        for (block in json["content"]?.jsonArray.orEmpty()) {
            val b = block.jsonObject
            when (b["type"]?.jsonPrimitive?.contentOrNull) {
                "text" -> b["text"]?.jsonPrimitive?.contentOrNull?.let { texts += it }
                "web_search_tool_result" -> for (r in (b["content"] as? JsonArray).orEmpty()) {
                    val url = r.jsonObject["url"]?.jsonPrimitive?.contentOrNull ?: continue
                    sources += NativeSearchSource(url, r.jsonObject["title"]?.jsonPrimitive?.contentOrNull ?: "")
                }
            }
        }
        // The texts are joined with no separator, and the sources are cut to maxResults only after
        // all of them are collected.
        return NativeSearchResult(true, null, texts.joinToString(""), sources.take(maxResults))
    }
}
