/*
 * Sends LLM requests to a local HTTP bridge service and turns its JSON replies into LlmResponse
 * objects. call() fills in defaults, maps the model name to an alias the bridge accepts, posts
 * JSON to /v1/complete-v2 and hands the body to parseResponse. parseResponse unwraps the
 * success/error envelope, prices the tokens and records usage. callStreaming() posts to
 * /v1/stream-complete and reads "data:" lines through streamResponse, falling back to call() when
 * the stream cannot be opened. Requests carrying images go to an AnthropicProvider instead, but
 * only if ANTHROPIC_API_KEY was non-blank when the provider was built.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.crypto.MetaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.InputStream
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration

/**
 * ╔═══════════════════════════════════════════════════════════════╗
 * ║  ClaudeBridgeProvider — Claude Bridge 경유 LlmProvider        ║
 * ╠═══════════════════════════════════════════════════════════════╣
 * ║                                                             ║
 * ║  LlmProvider 인터페이스 구현                                 ║
 * ║  → Claude Bridge 로컬 서비스 경유                             ║
 * ║                                                             ║
 * ║  사용 조건:                                                  ║
 * ║  - Claude Bridge 서버 실행 중 (127.0.0.1:8237)               ║
 * ║                                                             ║
 * ║  USING: BridgeConfig, LlmRequest, LlmResponse,              ║
 * ║         LlmProviderException, ErrorCategory                 ║
 * ╚═══════════════════════════════════════════════════════════════╝
 */
class ClaudeBridgeProvider(
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val bridgeUrl: String = DEFAULT_BRIDGE_URL,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT
) : LlmProvider {

    // ═══════════════════════════════════════════════════════════════
    //  Vision Fallback — API provider for image requests
    //
    //  When request.images is not empty and a fallback is set,
    //  the request goes to AnthropicProvider (API).
    //  The fallback is set when ANTHROPIC_API_KEY is present.
    //  Without a fallback, a warning is printed and the request
    //  continues through the bridge.
    // ═══════════════════════════════════════════════════════════════

    private var visionFallback: AnthropicProvider? =
        System.getenv("ANTHROPIC_API_KEY")?.takeIf { it.isNotBlank() }?.let { AnthropicProvider.fromEnv(apiKey = it) }

    // ═══════════════════════════════════════════════════════════════
    //  Identity
    // ═══════════════════════════════════════════════════════════════

    override val supportsStreaming: Boolean = true

    // ═══════════════════════════════════════════════════════════════
    //  call() — Non-streaming (POST /v1/complete-v2)
    // ═══════════════════════════════════════════════════════════════

    override suspend fun call(request: LlmRequest): LlmResponse {
        // Vision fallback: images require direct Anthropic API (not CLI bridge)
        if (request.images.isNotEmpty()) {
            // The var is copied into a local val so the null check smart-casts; the env variable
            // is read once, at construction, so setting it later has no effect on this instance.
            val fallback: AnthropicProvider? = visionFallback
            if (fallback != null) {
                println("[BRIDGE] Images detected (${request.images.size}) — falling back to Anthropic API")
                // The copy replaces only the model with a full API model ID chosen by substring:
                // "opus" wins first, then "haiku", and anything else, including "sonnet", "gpt-4o"
                // or a blank name, gets the sonnet ID.
                return fallback.call(request.copy(
                    model = when {
                        request.model.contains("opus", ignoreCase = true) -> "claude-opus-4-20250514"
                        request.model.contains("haiku", ignoreCase = true) -> "claude-haiku-4-5-20241022"
                        else -> "claude-sonnet-4-20250514"
                    }
                ))
            }
            // Execution continues to the bridge path, but the body built below has no images
            // field, so the images are not sent anywhere.
            println("[BRIDGE] ⚠ Images detected but no ANTHROPIC_API_KEY for vision fallback")
        }

        // Defaults are applied per request: a blank model uses defaultModel, and maxTokens of zero
        // or less uses defaultMaxTokens (4096 with the companion defaults).
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        // A null per-request timeout falls back to the provider timeout, which is one hour by
        // default.
        val requestTimeout = request.timeoutMs ?: timeoutMs

        // Claude Bridge only accepts "opus"/"sonnet"/"haiku" as model names.
        // Model IDs like "gpt-4o", "gemini-2.0-flash" must be mapped to defaults.
        val claudeModel = mapToClaudeModel(model)

        // Extract effort from request.params
        val effort = request.params["effort"] as String? ?: "low"

        // Build body — systemPromptDynamic 포함
        val effectiveSystem = request.systemPrompt
        // The body always carries prompt, systemPrompt, model, maxTokens, effort and timeoutMs;
        // the agent-loop fields below are added only when the request supplies them.
        val body = buildJsonObject {
            put("prompt", JsonPrimitive(request.prompt))
            put("systemPrompt", JsonPrimitive(effectiveSystem))
            // systemPromptDynamic is omitted entirely when null or blank rather than being sent as
            // an empty string.
            if (!request.systemPromptDynamic.isNullOrBlank()) {
                put("systemPromptDynamic", JsonPrimitive(request.systemPromptDynamic))
            }
            put("model", JsonPrimitive(claudeModel))
            put("maxTokens", JsonPrimitive(maxTokens))
            put("effort", JsonPrimitive(effort))
            put("timeoutMs", JsonPrimitive(requestTimeout))

            // Agent Loop support: maxAgentSteps
            request.maxAgentSteps?.let { put("maxAgentSteps", JsonPrimitive(it)) }

            // Agent Loop support: tools
            if (!request.tools.isNullOrEmpty()) {
                // tools is written only for a non-empty list, so an empty list and null produce
                // the same body.
                putJsonArray("tools") { addTools(request) }
            }

            // Agent Loop support: messages
            if (request.messages != null) {
                // messages is keyed on null alone, so an empty list still sends "messages": [].
                putJsonArray("messages") { addMessages(request) }
            }
        }

        // The HTTP timeout is 30 s longer than the timeout given to the bridge. With the default
        // 3,600,000 ms this is 3,630,000 ms, so a TIMEOUT error the bridge reports within its own
        // limit can still arrive and be mapped by parseResponse.
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$bridgeUrl/v1/complete-v2"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(requestTimeout + 30_000))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        // HttpClient.send blocks the calling thread, so it runs on the IO dispatcher instead of
        // the caller's coroutine thread.
        val response: HttpResponse<String> = try {
            withContext(Dispatchers.IO) {
                httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
            }
        } catch (e: HttpTimeoutException) {
            // HttpTimeoutException and ConnectException are both IOExceptions, so they must be
            // caught before the generic Exception branch or they would be reported as
            // BRIDGE_ERROR.
            throw LlmProviderException(
                category = ErrorCategory.TIMEOUT, code = "BRIDGE_TIMEOUT",
                message = "Claude Bridge request timed out after ${requestTimeout}ms"
            )
        } catch (e: ConnectException) {
            // A refused connection, for example nothing listening on port 8237, surfaces as
            // ConnectException within the 5 s connect timeout of the default client.
            throw LlmProviderException(
                category = ErrorCategory.EXTERNAL_SERVICE_ERROR, code = "BRIDGE_NOT_RUNNING",
                message = "Claude Bridge not running at $bridgeUrl. Start: bash claude-bridge/start-bridge.sh"
            )
        } catch (e: Exception) {
            throw LlmProviderException(
                category = ErrorCategory.IO_ERROR, code = "BRIDGE_ERROR",
                message = "Claude Bridge request failed: ${e.message}"
            )
        }

        // The original model name, not the mapped alias, is passed on, so pricing and usage see
        // the caller's full model ID.
        return parseResponse(response, model, request.perfTag)
    }

    // ═══════════════════════════════════════════════════════════════
    //  callStreaming() — streaming (POST /v1/stream-complete)
    //
    //  Falls back to call() when the streaming request fails.
    // ═══════════════════════════════════════════════════════════════

    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse {
        // The defaults are resolved the same way as in call(), but the streaming body carries no
        // tools, messages or maxAgentSteps.
        val model = request.model.ifBlank { defaultModel }
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens
        val requestTimeout = request.timeoutMs ?: timeoutMs
        val claudeModel = mapToClaudeModel(model)
        val effectiveSystem = request.systemPrompt

        val body = buildJsonObject {
            put("prompt", JsonPrimitive(request.prompt))
            put("systemPrompt", JsonPrimitive(effectiveSystem))
            if (!request.systemPromptDynamic.isNullOrBlank()) {
                put("systemPromptDynamic", JsonPrimitive(request.systemPromptDynamic))
            }
            put("model", JsonPrimitive(claudeModel))
            put("maxTokens", JsonPrimitive(maxTokens))
            // params["effort"] must be a String or absent; absent falls back to "low".
            put("effort", JsonPrimitive(request.params["effort"] as String? ?: "low"))
            put("timeoutMs", JsonPrimitive(requestTimeout))
        }

        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$bridgeUrl/v1/stream-complete"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(requestTimeout + 30_000))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        // Any failure to send falls back to call(), which repeats the whole request (including the
        // image fallback) and raises its own categorized errors if the bridge is really down.
        val response: HttpResponse<InputStream> = try {
            withContext(Dispatchers.IO) {
                httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream())
            }
        } catch (e: Exception) {
            // Streaming failed — fallback to non-streaming
            return call(request)
        }
        // On a non-2xx status the unread stream is closed before falling back, so the response
        // body and its connection are released.
        if (response.statusCode() !in 200..299) {
            // Streaming rejected — fallback to non-streaming
            response.body().close()
            return call(request)
        }

        val fullContent = StringBuilder()
        var finalResponse: LlmResponse? = null

        // Reading the stream blocks on the network, so it also runs on the IO dispatcher; an
        // "error" event thrown inside propagates to the caller with no fallback to call().
        withContext(Dispatchers.IO) {
            streamResponse(response, fullContent, onToken, request) { res ->
                finalResponse = res
            }
        }

        // finalResponse stays null when the stream ends without a "done" event; the tokens
        // gathered so far are then returned with zero usage.
        return finalResponse ?: LlmResponse(
            content = fullContent.toString(), finishReason = "stop",
            usage = LlmUsage.of(0, 0, model)
        )
    }

    override suspend fun cancel(executionId: String): Boolean = true

    // ═══════════════════════════════════════════════════════════════
    //  Response Parser — Bridge V2 ApiResponse<BridgeResponseV2>
    // ═══════════════════════════════════════════════════════════════

    @Throws(LlmProviderException::class)
    private fun parseResponse(response: HttpResponse<String>, requestModel: String? = null, perfTag: String? = null): LlmResponse {
        // The status code is not examined here; every body goes through the same JSON envelope
        // check.
        val body: String = response.body()

        val json: JsonObject = try {
            // A body that is valid JSON but not an object, such as an array, also throws inside
            // the try and is reported as INVALID_BRIDGE_RESPONSE, with only the first 200
            // characters quoted.
            Json.parseToJsonElement(body.trim()).jsonObject
        } catch (e: Exception) {
            throw LlmProviderException(
                category = ErrorCategory.EXTERNAL_SERVICE_ERROR, code = "INVALID_BRIDGE_RESPONSE",
                message = "Claude Bridge returned invalid JSON: ${body.take(200)}"
            )
        }

        // A missing or non-boolean success counts as failure. An envelope with no error object
        // then yields code BRIDGE_UNKNOWN and category EXTERNAL_SERVICE_ERROR.
        val success: Boolean = json["success"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!success) {
            val error: JsonObject? = json["error"]?.jsonObject
            val code: String = error?.get("code")?.jsonPrimitive?.contentOrNull ?: "UNKNOWN"
            val message: String = error?.get("message")?.jsonPrimitive?.contentOrNull ?: "Unknown bridge error"
            // Only two bridge codes get their own category. For example, "AUTH_REQUIRED" becomes
            // PERMISSION_DENIED with code "BRIDGE_AUTH_REQUIRED", and every other code stays
            // EXTERNAL_SERVICE_ERROR.
            val category: ErrorCategory = when (code) {
                "TIMEOUT" -> ErrorCategory.TIMEOUT
                "AUTH_REQUIRED" -> ErrorCategory.PERMISSION_DENIED
                else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
            }
            throw LlmProviderException(category = category, code = "BRIDGE_$code", message = "Claude Bridge error: $message")
        }

        val data: JsonObject = json["data"]?.jsonObject ?: throw LlmProviderException(
            category = ErrorCategory.EXTERNAL_SERVICE_ERROR, code = "MISSING_DATA",
            message = "Claude Bridge response missing 'data' field"
        )

        // Missing content becomes an empty string and a missing finishReason becomes "stop", so a
        // successful envelope with a bare data object still parses.
        val content: String = data["content"]?.jsonPrimitive?.contentOrNull ?: ""
        val finishReason: String = data["finishReason"]?.jsonPrimitive?.contentOrNull ?: "stop"

        val usageObj: JsonObject? = data["usage"]?.jsonObject
        // Each token counter defaults to 0 when absent or not an integer, which also makes its
        // cost contribution 0.
        val inputTokens: Int = usageObj?.get("inputTokens")?.jsonPrimitive?.intOrNull ?: 0
        val outputTokens: Int = usageObj?.get("outputTokens")?.jsonPrimitive?.intOrNull ?: 0
        val cacheReadTokens: Int = usageObj?.get("cacheReadTokens")?.jsonPrimitive?.intOrNull ?: 0
        val cacheCreationTokens: Int = usageObj?.get("cacheCreationTokens")?.jsonPrimitive?.intOrNull ?: 0

        // Parse toolUseBlocks (Agent Loop support)
        val toolUseBlocks: List<ToolUseBlock> = data["toolUseBlocks"]?.jsonArray?.map { element ->
            val obj = element.jsonObject
            // Missing id or name become empty strings and a missing input becomes an empty object,
            // so every array element yields a block.
            ToolUseBlock(
                id = obj["id"]?.jsonPrimitive?.content ?: "",
                name = obj["name"]?.jsonPrimitive?.content ?: "",
                input = obj["input"]?.jsonObject ?: JsonObject(emptyMap())
            )
        } ?: emptyList()

        val costUsd: Double = data["costUsd"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val durationMs: Long = data["durationMs"]?.jsonPrimitive?.longOrNull ?: 0L
        val durationApiMs: Long = data["durationApiMs"]?.jsonPrimitive?.longOrNull ?: 0L
        // numTurns defaults to 1, not 0, and is used only in the log line.
        val numTurns: Int = data["numTurns"]?.jsonPrimitive?.intOrNull ?: 1

        // Calculate real cost from token counts using model pricing.
        val effectiveModel = requestModel ?: defaultModel
        // Pricing follows the caller's model name, not the mapped alias.
        val realCostUsd = computeRealCost(effectiveModel.lowercase(), inputTokens, outputTokens, cacheReadTokens, cacheCreationTokens)

        // [PERF-LLM] — SDK-internal metrics
        // perfTag → request 단위 분석
        val toolsInfo: String = if (toolUseBlocks.isEmpty()) "" else " | tools=${toolUseBlocks.map { it.name }}"
        // The tag is appended only when perfTag is non-null, so untagged requests log no tag
        // segment.
        val tagInfo: String = if (perfTag != null) " | tag=${perfTag}" else ""
        // The log shows both the locally computed cost and the cost the bridge reported, formatted
        // to four decimals.
        println("[PERF-LLM] claude-bridge | cost=\$${"%.4f".format(realCostUsd)} (sdk=\$${"%.4f".format(costUsd)}) | in=$inputTokens out=$outputTokens cache_read=$cacheReadTokens cache_create=$cacheCreationTokens | duration=${durationMs}ms (api=${durationApiMs}ms) | turns=$numTurns | response=${content.length} chars$toolsInfo$tagInfo")

        // LLM Usage Tracker — records tokens and cost
        LlmUsageTracker.record(
            provider = "bridge", inputTokens = inputTokens, outputTokens = outputTokens,
            cacheTokens = cacheReadTokens + cacheCreationTokens, costUsd = realCostUsd, durationMs = durationMs
        )

        // Only input and output tokens reach LlmUsage; cache tokens and cost are passed only to
        // the tracker above.
        return LlmResponse(
            content = content, finishReason = finishReason,
            usage = LlmUsage.of(inputTokens, outputTokens, requestModel ?: defaultModel),
            toolUseBlocks = toolUseBlocks
        )
    }

    // Real cost calculation from token counts (USD per million tokens)
    private fun computeRealCost(model: String, inputTokens: Int, outputTokens: Int, cacheReadTokens: Int, cacheCreationTokens: Int): Double {
        // The model is lowercased by the caller because contains() here is case-sensitive. Opus is
        // tested before haiku and sonnet, and any other name is priced at the sonnet rate.
        val (inPrice, outPrice, cacheReadPrice, cacheCreatePrice) = when {
            model.contains("opus") -> Quad(15.0, 75.0, 1.5, 18.75)
            model.contains("haiku") -> Quad(1.0, 5.0, 0.1, 1.25)
            model.contains("sonnet") -> Quad(3.0, 15.0, 0.3, 3.75)
            else -> Quad(3.0, 15.0, 0.3, 3.75)
        }
        // Prices are USD per million tokens. For example, sonnet with 10,000 input and 2,000
        // output tokens gives (10,000×3 + 2,000×15) / 1,000,000 = 0.06 USD.
        return (inputTokens * inPrice + outputTokens * outPrice + cacheReadTokens * cacheReadPrice + cacheCreationTokens * cacheCreatePrice) / 1_000_000.0
    }
    /**
     * Destructuring is positional: the four values are read as input, output, cache-read and
     * cache-create prices, in that order.
     */
    private data class Quad(val a: Double, val b: Double, val c: Double, val d: Double)
    // Map any model ID to Claude Bridge acceptable alias.
    // Bridge only accepts "opus", "sonnet", "haiku" — not API model IDs like "claude-sonnet-4-20250514".
    // Other models (gpt-4o, gemini-*) are mapped to "sonnet".
    private fun mapToClaudeModel(model: String): String = when {
        /**
         * The first match wins, so a name containing both "opus" and "sonnet" maps to "opus".
         * Checks ignore case, so "Claude-Sonnet-X" maps to "sonnet".
         */
        model.contains("opus", ignoreCase = true) -> "opus"
        model.contains("sonnet", ignoreCase = true) -> "sonnet"
        model.contains("haiku", ignoreCase = true) -> "haiku"
        else -> "sonnet"
    }

    // ═══════════════════════════════════════════════════════════════
    //  Agent Loop body — tools[] / messages[]
    // ═══════════════════════════════════════════════════════════════

    /** tools[]: {name, description, input_schema} */
    private fun JsonArrayBuilder.addTools(request: LlmRequest) {
        // Each tool becomes one object, with its parameters written under the snake_case key
        // input_schema.
        for (tool in request.tools.orEmpty()) addJsonObject {
            put("name", tool.name)
            put("description", tool.description)
            put("input_schema", tool.parameters)
        }
    }

    /** messages[]: {role, content} + assistant toolUseBlocks / tool_result 결과 */
    private fun JsonArrayBuilder.addMessages(request: LlmRequest) {
        // The messages are written in list order; each always has role and content, and the tool
        // fields are added only when present.
        for (msg in request.messages.orEmpty()) addJsonObject {
            put("role", msg.role)
            put("content", msg.content)
            // A null or empty toolUseBlocks list writes no key at all, rather than an empty array.
            msg.toolUseBlocks?.takeIf { it.isNotEmpty() }?.let { blocks ->
                putJsonArray("toolUseBlocks") {
                    for (tu in blocks) addJsonObject {
                        put("id", tu.id)
                        put("name", tu.name)
                        put("input", tu.input)
                    }
                }
            }
            (msg.toolResultId ?: msg.toolCallId)?.let { put("toolResultId", it) }
            msg.toolResultContent?.let { put("toolResultContent", it) }
            // isError is written only when true, so its absence stands for false.
            if (msg.toolResultIsError) put("isError", true)
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Stream Reader — SSE "data: {json}" 줄
    //
    //  {"type":"token","text":…} → onToken, {"type":"done","data":{…}} → 최종 응답,
    //  {"type":"error","message":…} → LlmProviderException
    // ═══════════════════════════════════════════════════════════════

    private fun streamResponse(
        response: HttpResponse<InputStream>,
        fullContent: StringBuilder,
        onToken: (String) -> Unit,
        request: LlmRequest,
        onDone: (LlmResponse) -> Unit
    ) {
        // useLines closes the reader, and with it the response stream, whether the loop ends
        // normally, returns on "done" or throws on "error".
        response.body().bufferedReader().useLines { lines ->
            for (line in lines) {
                // Lines without the "data:" prefix, such as blank separators or other SSE fields,
                // are skipped.
                if (!line.startsWith("data:")) continue
                val event = try {
                    Json.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject
                } catch (_: Exception) {
                    // A data line that is not a JSON object is skipped silently, so one bad event
                    // does not end the stream.
                    continue
                }
                // Events with an unknown or missing type fall through the when and are ignored.
                when (event["type"]?.jsonPrimitive?.contentOrNull) {
                    "token" -> event["text"]?.jsonPrimitive?.contentOrNull?.let {
                        // Each text chunk is appended before onToken runs, so the accumulated text
                        // already includes the chunk the callback receives.
                        fullContent.append(it)
                        onToken(it)
                    }
                    "done" -> {
                        // The done event's own content, when present, replaces the accumulated
                        // text; otherwise the accumulated tokens become the content.
                        val data = event["data"] as? JsonObject
                        val usage = data?.get("usage") as? JsonObject
                        onDone(LlmResponse(
                            content = data?.get("content")?.jsonPrimitive?.contentOrNull ?: fullContent.toString(),
                            finishReason = data?.get("finishReason")?.jsonPrimitive?.contentOrNull ?: "stop",
                            usage = LlmUsage.of(
                                usage?.get("inputTokens")?.jsonPrimitive?.intOrNull ?: 0,
                                usage?.get("outputTokens")?.jsonPrimitive?.intOrNull ?: 0,
                                request.model.ifBlank { defaultModel }
                            )
                        ))
                        // Returning on "done" stops reading immediately, so any lines after it are
                        // never processed.
                        return
                    }
                    "error" -> throw LlmProviderException(
                        category = ErrorCategory.EXTERNAL_SERVICE_ERROR, code = "BRIDGE_STREAM_ERROR",
                        message = "Claude Bridge stream error: ${event["message"]?.jsonPrimitive?.contentOrNull}"
                    )
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Companion
    // ═══════════════════════════════════════════════════════════════

    companion object {
        /**
         * "sonnet" is already a bridge alias, so mapToClaudeModel passes it through unchanged.
         */
        const val DEFAULT_MODEL = "sonnet"
        const val DEFAULT_MAX_TOKENS = 4096
        /**
         * 3,600,000 ms is one hour, sent to the bridge as timeoutMs and extended by 30 s for the
         * HTTP timeout.
         */
        const val DEFAULT_TIMEOUT_MS = 3_600_000L
        const val DEFAULT_BRIDGE_URL = "http://127.0.0.1:8237"

        // System prompt guides Claude Code CLI to output raw JSON
        // instead of XML tool calls or markdown code fences
        const val SYSTEM_PROMPT =
            "You are a data processing assistant working in an automated pipeline. " +
            "Your task is to analyze input data and produce output in the exact format requested. " +
            "Always return valid JSON when a JSON format is specified. " +
            "Do not generate XML tool calls or Markdown code fences unless explicitly asked. " +
            "Output only plain text or JSON as requested. " +
            // Dynamically adapt output language to user request language
            "Respond in the same language as the user message."

        /**
         * The single client is shared by every instance that takes the default and by isAvailable;
         * its 5 s connect timeout bounds how long a down bridge takes to be detected.
         */
        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build()

        /**
         * This is a blocking, non-suspend probe with a 3 s request timeout. Only status 200 counts
         * as available, and any exception, including a malformed URL, yields false.
         */
        fun isAvailable(bridgeUrl: String = DEFAULT_BRIDGE_URL): Boolean = try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$bridgeUrl/v1/health")).timeout(Duration.ofSeconds(3))
                .GET().build()
            val response = DEFAULT_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString())
            response.statusCode() == 200
        } catch (e: Exception) { false }

        /**
         * create() keeps the default one-hour timeout and the shared HttpClient; only model, token
         * limit and URL are configurable.
         */
        fun create(model: String = DEFAULT_MODEL, maxTokens: Int = DEFAULT_MAX_TOKENS, bridgeUrl: String = DEFAULT_BRIDGE_URL): ClaudeBridgeProvider =
            ClaudeBridgeProvider(defaultModel = model, defaultMaxTokens = maxTokens, bridgeUrl = bridgeUrl)

        // MetaStore에서 BridgeConfig 로드 → Provider 생성
        fun fromMetaStore(metaStore: MetaStore, model: String = DEFAULT_MODEL, maxTokens: Int = DEFAULT_MAX_TOKENS): ClaudeBridgeProvider? {
            // The URL comes from the stored config, while model and maxTokens come from the
            // arguments. Null is returned both when no config exists and when its url is blank.
            val config = metaStore.loadBridgeConfig()
            if (config == null) {
                println("[BRIDGE] BridgeConfig 부재 — Settings UI 안 등록 의무")
                return null  // 부재 시 생성 거부
            }
            if (config.url.isBlank()) {
                println("[BRIDGE] BridgeConfig.url 부재 — 등록 의무")
                return null
            }
            return ClaudeBridgeProvider(defaultModel = model, defaultMaxTokens = maxTokens, bridgeUrl = config.url)
        }
    }
}
