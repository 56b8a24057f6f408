/*
 * Sends chat-style requests to the Google Gemini generateContent REST endpoint and turns the JSON
 * replies into LlmResponse objects. Before each call, preCallWaitMs checks two sliding windows,
 * one of call timestamps and one of prompt-token counts, and tells the caller how long to wait.
 * call then records a timestamp and may register a long system prompt as a server-side cached
 * content. It builds the JSON body, retries 429/503 replies, reclassifies the account tier from
 * response signals, and parses the reply. The call log, token log, tier, cache map and cache
 * switch all live in the companion object, so every instance in the process shares them.
 * nativeWebSearch and listModels are separate one-shot requests that bypass the rate limiter and
 * report failure through their return values.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.model.ModelInfo
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * ══════════════════════════════════════════════════════════════
 * Gemini Provider — Google Gemini API 네이티브 LlmProvider 구현
 * ══════════════════════════════════════════════════════════════
 *
 * Google Gemini API 네이티브 포맷 사용 (OpenAI 호환 X).
 *
 * 차이점 (vs OpenAI 호환 프로바이더):
 * - 엔드포인트: /models/{model}:generateContent
 * - 역할: "assistant" → "model", "tool_result" → "user" (functionResponse)
 * - 시스템 프롬프트: systemInstruction
 * - 도구: tools[]
 * - 응답: candidates[0].content.parts[] 의 text / functionCall
 * - 인증: ?key={API_KEY} 쿼리 스트링
 * - finishReason: STOP → stop, MAX_TOKENS → length
 */
class GeminiProvider(
    private val apiKey: String = "",
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT
) : LlmProvider {

    /**
     * Besides constants, this object holds mutable rate-limit and cache state. Because it is a
     * companion, two providers built with different API keys still share one call window, one
     * token window, one tier and one cache map.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta"
        const val DEFAULT_MODEL = "gemini-3.1-flash-lite"
        const val DEFAULT_MAX_TOKENS = 4096
        const val DEFAULT_TIMEOUT_MS = 120_000L
        // Native web search (Gemini grounding) 요청의 짧은 timeout.
        const val NATIVE_WEB_SEARCH_TIMEOUT_MS = 30_000L
        // RPM / TPM sliding window 길이.
        const val WINDOW_MS = 60_000L
        /**
         * Per-minute call count at which preCallWaitMs starts returning a wait. The model
         * "gemini-2.5-flash" is the exception and uses 9 instead.
         */
        const val RPM_THRESHOLD = 14
        // 분당 토큰 한도와 wait 를 시작하는 임계값.
        const val TPM_LIMIT = 250_000
        /**
         * Once the prompt tokens summed over the last WINDOW_MS reach this value, preCallWaitMs
         * asks the caller to wait.
         */
        const val TPM_THRESHOLD = 200_000

        // 분당 input token 누적 deque (call() 응답 후 promptTokens 기록, preCallWaitMs 에서 합산).
        data class TpmEntry(val timestamp: Long, val tokens: Int)
        /**
         * call() appends entries in time order, so the oldest entry sits at the head.
         * preCallWaitMs relies on that order to evict from the front and to read the oldest
         * timestamp.
         */
        private val tpmWindow = ConcurrentLinkedDeque<TpmEntry>()

        // 응답 신호 (header / 429 body / cache 결과) 로 자동 분류되는 tier.
        private val detectedTier = AtomicReference(GeminiTier.PAID)

        // 시간 윈도우 안 호출 timestamp 만 보관 (60초 evict).
        private val recentCalls = ConcurrentLinkedDeque<Long>()

        /**
         * This value is sent to the server as the cache "ttl" and is also used, multiplied by
         * 1000, as the local expiry of a CachedEntry. Both sides therefore drop the cache after
         * the same 1,800,000 ms.
         */
        const val CACHE_TTL_SECONDS = 1800L
        /**
         * call() turns this into a character threshold at 4 characters per token. A cacheable
         * prompt must be at least 4096 characters before caching is attempted.
         */
        const val CACHE_MIN_TOKENS = 1024

        // cache key → 생성된 cachedContents 이름.
        private val cachedContents = ConcurrentHashMap<String, CachedEntry>()
        /**
         * Records the server-side name of a created cache and the local time it was created. The
         * time is used to decide when the name must no longer be sent.
         */
        data class CachedEntry(val name: String, val createdAt: Long, val ttlMs: Long) {
            // Expiry is checked only against the local clock. A cache the server drops early is
            // detected only through the 400 handling in call().
            fun isExpired(): Boolean = System.currentTimeMillis() > createdAt + ttlMs
        }
        // Free Tier cache create 거부 또는 cache reference 400 후 cache 사용 중단.
        private val cacheDisabled = AtomicBoolean(false)

        // model + cacheable system prompt + tools 의 SHA-256 앞 16자리.
        fun computeCacheKey(
            model: String,
            systemCacheable: String,
            toolsJson: String
        ): String {
            // The "|" separators keep the three parts apart in the hash input, so shifting text
            // between the model, the prompt and the tools changes the key.
            val raw = "$model|$systemCacheable|$toolsJson"
            // The 32-byte digest becomes 64 hex characters, and only the first 16 are kept as the
            // map key.
            return MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(16)
        }

        /**
         * Config 부트스트랩 팩토리.
         */
        fun fromConfig(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            apiKey: String = "",
            baseUrl: String = DEFAULT_BASE_URL
        ): GeminiProvider = GeminiProvider(
            apiKey = apiKey,
            baseUrl = baseUrl,
            defaultModel = model,
            defaultMaxTokens = maxTokens
        )

        /**
         * Environment 부트스트랩 팩토리 (Deprecated — fromConfig 사용).
         */
        @Deprecated(
            "Use fromConfig() — env vars X (2026-05-16 사용자 영구 지시)",
            ReplaceWith("fromConfig(model, maxTokens, apiKey ?: \"\", baseUrl ?: DEFAULT_BASE_URL)")
        )
        /**
         * Delegates to fromConfig. A null apiKey becomes blank and a null baseUrl becomes
         * DEFAULT_BASE_URL, so the provider is built but call() will reject requests until a key
         * is given.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            apiKey: String? = null,
            baseUrl: String? = null
        ): GeminiProvider = fromConfig(model, maxTokens, apiKey ?: "", baseUrl ?: DEFAULT_BASE_URL)

        /**
         * 가용성 체크 (API key 존재 여부).
         */
        fun isAvailable(apiKey: String?): Boolean = !apiKey.isNullOrBlank()

        /**
         * The client sets only a 10-second connect timeout. Overall request time is bounded per
         * request through HttpRequest.timeout.
         */
        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()
    }

    /** response header 의 일일 요청 한도로 tier 분류. tier 가 바뀌면 cacheDisabled 해제. */
    private fun detectTier(response: HttpResponse<String>) {
        // Without this header, or with a non-numeric value, the method returns and the current
        // tier is kept.
        val limitPerDayHeader = response.headers()
            .firstValue("x-ratelimit-limit-requests-per-day").orElse(null)
        // The header value is parsed as a whole number of requests per day.
        val rpdLimit = limitPerDayHeader?.toLongOrNull() ?: return
        val current = detectedTier.get()
        // Only a change is applied. A limit of 1000 or less means FREE, 1500 or more means PAID,
        // and values from 1001 to 1499 leave the tier as it is.
        when {
            rpdLimit <= 1000L && current != GeminiTier.FREE -> {
                detectedTier.set(GeminiTier.FREE)
                // Re-enabling the cache here lets a tier change undo an earlier cacheDisabled set
                // by a Free Tier refusal or a cache-reference 400.
                cacheDisabled.set(false)
                println("[GEMINI-TIER] header: rpd=$rpdLimit -> FREE — RPM sliding window on")
            }
            rpdLimit >= 1500L && current != GeminiTier.PAID -> {
                detectedTier.set(GeminiTier.PAID)
                cacheDisabled.set(false)
                println("[GEMINI-TIER] header: rpd=$rpdLimit -> PAID — RPM cap off")
            }
            else -> Unit
        }
    }

    /**
     * True for FREE and UNKNOWN. The tier starts as PAID, so this is false until some response
     * signal reclassifies it.
     */
    override val isRpmLimited: Boolean get() = detectedTier.get() != GeminiTier.PAID

    /**
     * Returns how many milliseconds the caller should wait before the next call(), without
     * sleeping itself. It does not record anything; call() adds the timestamp and the token entry.
     */
    override suspend fun preCallWaitMs(): Long {
        val now = System.currentTimeMillis()
        // Anything older than one minute is dropped from the head of both deques, and this happens
        // even on the PAID path below.
        val cutoff = now - WINDOW_MS
        // 윈도우 안 만료 entry evict (deque 정리).
        while (recentCalls.peekFirst()?.let { it < cutoff } == true) recentCalls.pollFirst()
        while (tpmWindow.peekFirst()?.let { it.timestamp < cutoff } == true) tpmWindow.pollFirst()
        // unknown 기본 FREE — paid 가 아닌 건 free 정책 적용.
        val isFree = detectedTier.get().let { it == GeminiTier.UNKNOWN || it == GeminiTier.FREE }
        // PAID accounts skip both checks, so the result is 0 whatever the windows hold.
        if (!isFree) return 0L
        // RPM 검사 — model 기반 임계.
        val rpmThreshold = if (defaultModel == "gemini-2.5-flash") 9 else RPM_THRESHOLD
        // Example: 14 calls are in the window and the oldest is 45,000 ms old. The wait is then
        // 60,000 − 45,000 = 15,000 ms, which is when that call leaves the window.
        val waitRpm = if (recentCalls.size >= rpmThreshold) {
            val oldest = recentCalls.peekFirst() ?: now
            val remaining = WINDOW_MS - (now - oldest)
            maxOf(0L, remaining)
        } else 0L
        // TPM 검사 — 윈도우 안 promptTokens 합이 임계 이상이면 가장 오래된 entry 만료까지 대기.
        val totalPromptInWindow = tpmWindow.sumOf { it.tokens }
        // Example: the window holds 210,000 prompt tokens and its oldest entry is 50,000 ms old.
        // The wait is then 10,000 ms. Only the oldest entry's expiry is used, even if removing it
        // would not bring the sum below the threshold.
        val waitTpm = if (totalPromptInWindow >= TPM_THRESHOLD) {
            val oldest = tpmWindow.peekFirst()?.timestamp ?: now
            val remaining = WINDOW_MS - (now - oldest)
            val w = maxOf(0L, remaining)
            if (w > 0L) println("[GEMINI-TPM] window=${totalPromptInWindow}/$TPM_THRESHOLD → wait=${w}ms")
            w
        } else 0L
        // The longer of the two waits wins, so a caller that honours it satisfies both the
        // call-count check and the token check.
        return maxOf(waitRpm, waitTpm)
    }

    /**
     * Sends one generateContent request. Rate-limited and unavailable replies are retried, the
     * tier and cache state are updated from the reply, and the body is then parsed. Any failure
     * surfaces as an LlmProviderException.
     */
    override suspend fun call(request: LlmRequest): LlmResponse {
        // The key check runs before the timestamp is recorded, so rejected calls do not count
        // against the per-minute window.
        if (apiKey.isBlank()) {
            throw LlmProviderException(
                category = ErrorCategory.CONTRACT_VIOLATION,
                code = "API_KEY_MISSING",
                message = "GEMINI_API_KEY environment variable is not set (https://aistudio.google.com/apikey)"
            )
        }

        // call 시작 시 timestamp 적재 (preCallWaitMs 의 RPM 계산용).
        recentCalls.add(System.currentTimeMillis())

        // A null or blank model in the request falls back to the provider default. That choice
        // also feeds the cache key and the URL.
        val model = request.model?.takeIf { it.isNotBlank() } ?: defaultModel
        // Zero or negative maxTokens in the request means "use the provider default".
        val maxTokens = if (request.maxTokens > 0) request.maxTokens else defaultMaxTokens

        // Gemini Context Caching — cacheable system prompt 를 cachedContents 로 등록하고 참조.
        // 캐시 적재 조건:
        //   - systemPromptCacheable 길이 ≥ CACHE_MIN_TOKENS * 4 chars
        //   - cacheDisabled=false
        val canCache = !request.systemPromptCacheable.isNullOrBlank() &&
            !cacheDisabled.get() &&
            request.systemPromptCacheable.length >= CACHE_MIN_TOKENS * 4
        // Gives the server-side cache name to reference, or null when caching does not apply or
        // creation failed. In the null case the cacheable text and tools are sent inline further
        // down.
        val cachedContentName: String? = if (canCache) {
            // 같은 model + system prompt + tools = 같은 캐시 reuse.
            val tag = computeCacheKey(
                model = model,
                systemCacheable = request.systemPromptCacheable!!,
                toolsJson = request.tools?.joinToString(",") { "${it.name}:${it.parameters}" }.orEmpty()
            )
            // The tag depends on the model, the cacheable prompt and each tool's name and
            // parameters. A request matching an earlier one reuses its cache instead of creating
            // another.
            var cached = cachedContents[tag]
            // An expired entry is removed first, so the next step creates a fresh cache rather
            // than referencing one the server may have dropped.
            if (cached != null && cached.isExpired()) {
                cachedContents.remove(tag)
                cached = null
            }
            if (cached == null) {
                // Creation failures return null and nothing is stored. The next qualifying call
                // tries to create the cache again unless createCachedContent has set
                // cacheDisabled.
                cached = createCachedContent(model, request.systemPromptCacheable!!, request.tools)?.let {
                    CachedEntry(it, System.currentTimeMillis(), CACHE_TTL_SECONDS * 1000).also { entry ->
                        cachedContents[tag] = entry
                    }
                }
            }
            // A null here means no cachedContent field, and the inline system prompt and tools are
            // used instead.
            cached?.name
        } else null

        // 요청 본문 조립
        val requestBody = buildJsonObject {
            // 1. contents[] — 대화 기록 (시스템 역할 제외, systemInstruction으로 분리)
            putJsonArray("contents") {
                // messages 가 없으면 단일 prompt + images 를 user content 1개로 보낸다.
                if (request.messages == null) addJsonObject(UserContentBuilder(request))
                // When messages is null, one user content is built from the request's single
                // prompt. When messages is an empty list, contents stays empty.
                for (msg in request.messages.orEmpty()) {
                    // System messages are skipped here because system text is carried only in
                    // systemInstruction.
                    if (msg.role == "system") continue
                    addJsonObject {
                        put("role", mapRole(msg.role))
                        putJsonArray("parts") {
                            // Gemini functionResponse 파트 (tool_result 역할)
                            if (msg.role == "tool_result" && msg.toolCallId != null) {
                                // The tool call id is sent as the function name. This matches
                                // parseResponse, which sets each ToolUseBlock id equal to its
                                // function name.
                                addJsonObject {
                                    putJsonObject("functionResponse") {
                                        put("name", msg.toolCallId)
                                        putJsonObject("response") {
                                            put("name", msg.toolCallId)
                                            // JSON 파싱 시도, 실패 시 텍스트 래핑
                                            val parsed = try {
                                                // Only a JSON object is passed through as is.
                                                // Arrays, bare strings or invalid JSON make this
                                                // throw, and the text is wrapped as {"result":
                                                // content}.
                                                Json.parseToJsonElement(msg.content).jsonObject
                                            } catch (_: Exception) {
                                                buildJsonObject { put("result", msg.content) }
                                            }
                                            // The response object carries the name and content
                                            // fields together.
                                            put("content", parsed)
                                        }
                                    }
                                }
                            } else if (msg.role == "assistant" && !msg.toolUseBlocks.isNullOrEmpty()) {
                                // 도구를 부른 model 턴은 functionCall 파트로 (뒤의 functionResponse가 이 호출에 답한다)
                                MessagePartsBuilder(msg).invoke(this)
                            } else {
                                // Any other message, including an assistant turn without tool
                                // calls, becomes a single text part.
                                addJsonObject { put("text", msg.content) }
                            }
                        }
                    }
                }
            }

            // cachedContents 참조.
            if (cachedContentName != null) {
                // When a cache is referenced, its system text and tools come from the cache. The
                // blocks below leave them out so they are not sent twice.
                put("cachedContent", JsonPrimitive(cachedContentName))
            }

            // 2. systemInstruction — cachedContent 참조 시 cacheable 부분은 cache 안에 있으므로 제외.
            val systemText = buildList {
                // The system text is assembled in a fixed order: the fixed prompt, then the
                // cacheable prompt (only when no cache is referenced), then the dynamic prompt,
                // joined by blank lines.
                if (!request.systemPrompt.isNullOrBlank()) add(request.systemPrompt)
                if (cachedContentName == null && !request.systemPromptCacheable.isNullOrBlank()) {
                    add(request.systemPromptCacheable)
                }
                if (!request.systemPromptDynamic.isNullOrBlank()) add(request.systemPromptDynamic)
            }.joinToString("\n\n")
            // When all three parts are null or blank, systemInstruction is omitted entirely.
            if (systemText.isNotBlank()) {
                putJsonObject("systemInstruction") {
                    putJsonArray("parts") {
                        addJsonObject { put("text", systemText) }
                    }
                }
            }

            // 3. generationConfig
            putJsonObject("generationConfig") {
                // Uses the maxTokens resolved above, so the request value wins over the default
                // only when it is positive.
                put("maxOutputTokens", maxTokens)
                // temperature 가 null 이면 key 생략 (API 기본값 사용).
                val temp = request.params["temperature"]?.toDoubleOrNull()
                // A non-numeric temperature string becomes null and is silently left out, the same
                // as an absent one.
                if (temp != null) put("temperature", temp)
            }

            // 4. tools[] (Function Calling) — cachedContent 참조 시 생략 (cache 안에 포함).
            if (cachedContentName == null && !request.tools.isNullOrEmpty()) {
                // All tools go into one tools entry as a single functionDeclarations array. Each
                // declaration's parameters value is sent as given.
                putJsonArray("tools") {
                    addJsonObject {
                        putJsonArray("functionDeclarations") {
                            for (tool in request.tools) {
                                addJsonObject {
                                    put("name", tool.name)
                                    put("description", tool.description)
                                    put("parameters", tool.parameters)
                                }
                            }
                        }
                    }
                }
            }
        }

        // API 호출: POST /models/{model}:generateContent?key={apiKey}
        val url = "$baseUrl/models/$model:generateContent?key=$apiKey"
        // caller 가 지정한 timeoutMs 우선.
        val effectiveTimeoutMs = request.timeoutMs ?: timeoutMs
        // This request object is built once and resent unchanged on every retry, so the body and
        // timeout stay the same across attempts.
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(effectiveTimeoutMs))
            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
            .build()

        // 429 / 503 재시도 (최대 5회, wait 최대 60초):
        //   1) body 의 "retry in Ns" 우선
        //   2) Retry-After 헤더 fallback
        //   3) 503 은 5s 고정 wait
        //   4) 그 외 지수 백오프 (4s → 8s → 16s → 32s → 64s)
        var response = send(httpRequest, effectiveTimeoutMs)
        var retryCount = 0
        // At most five retries follow the first send, for six sends in total. If the sixth reply
        // is still 429 or 503, it goes to parseResponse and is thrown as an error.
        while (retryCount < 5 && (response.statusCode() == 429 || response.statusCode() == 503)) {
            val statusCode = response.statusCode()
            val bodyText = response.body() ?: ""
            // Reads a wait hint such as "retry in 12.5s" from the error body. That hint becomes
            // 12,500 + 500 = 13,000 ms.
            val bodyWaitS = Regex("""[Rr]etry in (\d+(?:\.\d+)?)s""").find(bodyText)
                ?.groupValues?.get(1)?.toDoubleOrNull()
            val headerWaitS = response.headers().firstValue("retry-after").orElse(null)
                ?.toLongOrNull()
            // Gives 4,000, 8,000, 16,000, 32,000 and 64,000 ms for retries 0 to 4. The last is
            // capped to 60,000 below.
            val expBackoffMs = (Math.pow(2.0, (retryCount + 2).toDouble()) * 1000).toLong()
            // The body hint wins, then a numeric Retry-After header in seconds, then a flat 5 s
            // for 503, then backoff. A Retry-After given as a date fails toLongOrNull and falls
            // through.
            val waitMs = when {
                bodyWaitS != null -> ((bodyWaitS * 1000).toLong() + 500).coerceAtMost(60_000L)
                headerWaitS != null -> (headerWaitS * 1000).coerceAtMost(60_000L)
                statusCode == 503 -> 5_000L
                else -> expBackoffMs.coerceAtMost(60_000L)
            }
            // Only used in the log line, to show which rule picked the wait.
            val source = when {
                bodyWaitS != null -> "body"
                headerWaitS != null -> "header"
                else -> "backoff"
            }
            // body 안 quotaMetric + quotaId + quotaValue 추출 + 500 char body 로깅.
            val quotaMetric = Regex(""""quotaMetric":\s*"([^"]+)"""").find(bodyText)?.groupValues?.get(1) ?: "?"
            // These regex lookups only feed the log. A missing field prints "?".
            val quotaId = Regex(""""quotaId":\s*"([^"]+)"""").find(bodyText)?.groupValues?.get(1) ?: "?"
            val quotaValue = Regex(""""quotaValue":\s*"?(\d+)"?""").find(bodyText)?.groupValues?.get(1) ?: "?"
            val bodyPreview = bodyText.take(500).replace("\n", " ")
            println("[PERF-LLM] gemini retry #${retryCount + 1}/5: " +
                "status=$statusCode, wait=${waitMs}ms (source=$source) " +
                "quotaMetric=$quotaMetric quotaId=$quotaId quotaValue=$quotaValue")
            println("[PERF-LLM][429-BODY] $bodyPreview")
            // 429 body 에 Free Tier 신호가 있으면 FREE 로 분류.
            if (detectedTier.get() != GeminiTier.FREE &&
                (bodyText.contains("FreeTier") || bodyText.contains("requests_per_minute"))
            ) {
                // This path sets the tier to FREE but leaves cacheDisabled unchanged.
                detectedTier.set(GeminiTier.FREE)
                println("[GEMINI-TIER] 🔒 generate 429 교차확인: tier=FREE — RPM sliding window 활성")
            }
            // delay suspends the coroutine instead of blocking the thread. The send below,
            // however, is a blocking call.
            delay(waitMs)
            retryCount++
            response = send(httpRequest, effectiveTimeoutMs)
        }

        // cache reference 400 → cache 사용 중단 + cachedContents 전체 폐기 + cache 없이 재호출.
        if (response.statusCode() == 400 && cachedContentName != null) {
            // Turning caching off and clearing every stored name makes the recursive call below
            // skip the cache. The recursion therefore goes at most one level deep for this reason.
            cacheDisabled.set(true)
            cachedContents.clear()
            println("[GEMINI-CACHE] cache reference 400 — cache 폐기 + retry without cache (tier 변경 안 함)")
            // The retry is a full new call(), so it records another timestamp in the call window
            // and goes through the 429/503 loop again.
            return call(request)
        }
        // 200 OK + cachedContent 참조 성공 → PAID 로 분류.
        if (response.statusCode() == 200 && cachedContentName != null &&
            detectedTier.get() != GeminiTier.PAID
        ) {
            // A successful reply that used a cache reference is taken as a sign of a paid account.
            detectedTier.set(GeminiTier.PAID)
            println("[GEMINI-TIER] 🎯 자동 분류 완료 (generate 200 + cache reference): tier=PAID — RPM cap 해제")
        }
        // 응답 header 로 tier 분류.
        detectTier(response)
        // parseResponse throws on any status other than 200 and on unparseable bodies, so only
        // successful calls add a token entry to tpmWindow.
        return parseResponse(response).also {
            // promptTokens 기록 (다음 call 의 preCallWaitMs TPM 검사용).
            val now = System.currentTimeMillis()
            // Only prompt tokens are recorded, because preCallWaitMs compares input volume against
            // the TPM threshold.
            tpmWindow.add(TpmEntry(now, it.usage.promptTokens))
            val tagSuffix = request.perfTag?.let { tag -> " | tag=$tag" } ?: ""
            println("[PERF-LLM] gemini model=$model | input=${it.usage.promptTokens} output=${it.usage.completionTokens} total=${it.usage.totalTokens} tokens | response=${it.content.length} chars | tier=${detectedTier.get()}$tagSuffix")
        }
    }

    /**
     * HTTP 전송 + 예외 → LlmProviderException 매핑.
     */
    private fun send(httpRequest: HttpRequest, effectiveTimeoutMs: Long): HttpResponse<String> {
        return try {
            // This is the blocking send, so the calling thread stays occupied for up to the
            // request timeout.
            httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
        } catch (e: HttpTimeoutException) {
            // Connect timeouts are also HttpTimeoutException subclasses, so they are reported as
            // TIMEOUT rather than CONNECTION_FAILED.
            throw LlmProviderException(
                category = ErrorCategory.TIMEOUT,
                code = "REQUEST_TIMEOUT",
                message = "Gemini API request timed out after ${effectiveTimeoutMs}ms"
            )
        } catch (e: ConnectException) {
            throw LlmProviderException(
                category = ErrorCategory.EXTERNAL_SERVICE_ERROR,
                code = "CONNECTION_FAILED",
                message = "Failed to connect to Gemini API: ${e.message}"
            )
        } catch (e: Exception) {
            throw LlmProviderException(
                category = ErrorCategory.IO_ERROR,
                code = "REQUEST_FAILED",
                message = "Gemini API request failed: ${e.message}"
            )
        }
    }

    /**
     * 429 에러 메시지 → 한도 종류 + 예상 대기 시간을 담은 사용자용 메시지.
     */
    private fun buildFriendly429Message(rawMessage: String): String {
        // Fractional seconds are truncated, so "retry in 12.9s" is shown as 12 seconds.
        val retrySeconds = Regex("""[Rr]etry in (\d+(?:\.\d+)?)s""").find(rawMessage)
            ?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()
        val waitInfo = if (retrySeconds != null) " (예상 대기 ${retrySeconds}초)" else ""
        // Checks run in this order, so a message mentioning both input_token_count and FreeTier
        // gets the TPM wording.
        val metricHint = when {
            rawMessage.contains("input_token_count") ->
                "TPM 한도 (분당 토큰 250K) 도달"
            rawMessage.contains("requests_per_day") ->
                "RPD 한도 (일일 요청 1,000) 도달"
            rawMessage.contains("requests_per_minute") ->
                "RPM 한도 (분당 요청 15) 도달"
            rawMessage.contains("FreeTier") ->
                "Free Tier 한도 도달"
            else ->
                "API 사용량 한도 도달"
        }
        // The wait text is appended only when a retry hint was found in the message.
        return "Gemini Free Tier — $metricHint. soltemex 안 자동 대기 + 재시도 진행$waitInfo. 지속 시 사용량 평준화 의무 또는 paid tier upgrade 검토."
    }

    /**
     * Gemini cachedContents 등록 (systemInstruction + tools).
     * 성공 시 cache 이름, 실패 시 null.
     * Free Tier 429 (FreeTier) 응답이면 cacheDisabled 설정 + FREE 분류.
     */
    private fun createCachedContent(
        model: String,
        systemText: String,
        tools: List<ToolDefinition>?
    ): String? {
        // Returns null without any request when no key is configured, and the caller then sends
        // the prompt inline.
        if (apiKey.isBlank()) return null
        val body = buildJsonObject {
            put("model", JsonPrimitive("models/$model"))
            putJsonObject("systemInstruction") {
                putJsonArray("parts") { addJsonObject { put("text", systemText) } }
            }
            if (!tools.isNullOrEmpty()) {
                putJsonArray("tools") {
                    addJsonObject {
                        putJsonArray("functionDeclarations") {
                            for (tool in tools) {
                                addJsonObject {
                                    put("name", tool.name)
                                    put("description", tool.description)
                                    put("parameters", tool.parameters)
                                }
                            }
                        }
                    }
                }
            }
            // The server TTL is written as a duration string in seconds, matching the local
            // CachedEntry expiry.
            put("ttl", JsonPrimitive("${CACHE_TTL_SECONDS}s"))
        }
        val url = "$baseUrl/cachedContents?key=$apiKey"
        val req = HttpRequest.newBuilder().uri(URI.create(url))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        return try {
            val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
            // Only a 200 reply with a "name" field yields a cache. A 200 reply without a name
            // returns null.
            if (resp.statusCode() == 200) {
                val parsed = Json.parseToJsonElement(resp.body()).jsonObject
                val name = parsed["name"]?.jsonPrimitive?.contentOrNull
                if (name != null) {
                    println("[GEMINI-CACHE] ✅ Created: $name (TTL ${CACHE_TTL_SECONDS}s, system=${systemText.length}chars)")
                }
                name
            } else {
                val errBody = resp.body()
                println("[GEMINI-CACHE] ❌ Create failed: ${resp.statusCode()} ${errBody.take(200)}")
                // Only a 429 that mentions FreeTier disables caching. Other failure codes return
                // null and leave caching enabled, so the next qualifying call tries again.
                if (resp.statusCode() == 429 && errBody.contains("FreeTier")) {
                    cacheDisabled.set(true)
                    // cache create 429 (FreeTier) = FREE 신호.
                    if (detectedTier.get() != GeminiTier.FREE) {
                        detectedTier.set(GeminiTier.FREE)
                        println("[GEMINI-TIER] 🔒 자동 분류 완료 (cache 기반): tier=FREE — RPM 15 cap 적용")
                    }
                    println("[GEMINI-CACHE] 🔒 Cache disabled — Free Tier 안 Context Caching 불가 (limit=0). 그 후 cache create 시도 영구 skip.")
                }
                // The caller treats null as "no cache" and falls back to inline system text and
                // tools.
                null
            }
        } catch (e: Exception) {
            // Network or parse exceptions are logged and swallowed, so a failure to create the
            // cache never fails the main call.
            println("[GEMINI-CACHE] ❌ Create exception: ${e.message}")
            null
        }
    }

    /**
     * Gemini 역할명 매핑.
     * Gemini API 규격: contents 의 role 은 "user" / "model".
     *   - assistant → model
     *   - tool_result → user (functionResponse part 가 wrap)
     *   - 그 외 → 그대로
     */
    internal fun mapRole(role: String): String = when (role) {
        "assistant" -> "model"
        "tool_result" -> "user"
        else -> role
    }

    /**
     * Gemini 응답 파싱 (OpenAI choices[0].message 대신 candidates[0].content.parts[])
     */
    private fun parseResponse(response: HttpResponse<String>): LlmResponse {
        // Turns a final HTTP reply into an LlmResponse or throws an LlmProviderException. call()
        // invokes it after retries and tier detection.
        val body = response.body()

        // HTTP 에러 처리
        if (response.statusCode() != 200) {
            // The API error message is pulled out here but only reaches the caller through the 429
            // friendly message. Other codes use fixed texts.
            val errorMsg = try {
                val json = Json.parseToJsonElement(body).jsonObject
                val error = json["error"]
                error?.jsonObject?.get("message")?.jsonPrimitive?.content
                    ?: "Unknown error"
            } catch (_: Exception) {
                body.take(200)
            }

            // Only 400 and 401/403 get their own categories. Every other status, including 404, is
            // EXTERNAL_SERVICE_ERROR.
            val category = when (response.statusCode()) {
                400 -> ErrorCategory.CONTRACT_VIOLATION
                401, 403 -> ErrorCategory.PERMISSION_DENIED
                429 -> ErrorCategory.EXTERNAL_SERVICE_ERROR
                500, 502, 503, 504 -> ErrorCategory.EXTERNAL_SERVICE_ERROR
                else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
            }

            // Codes without a named case get a generated code, for example 500 becomes
            // "API_ERROR_500".
            val errorCode = when (response.statusCode()) {
                400 -> "INVALID_REQUEST"
                401, 403 -> "UNAUTHORIZED"
                404 -> "MODEL_NOT_FOUND"
                429 -> "RATE_LIMIT"
                503 -> "SERVICE_UNAVAILABLE"
                else -> "API_ERROR_${response.statusCode()}"
            }

            // 상태 코드별 사용자용 메시지.
            val friendlyMessage = when (response.statusCode()) {
                400 -> "Gemini API 요청 형식 결함 — soltemex 코드 결함 추정 (재시도 무의미)."
                401, 403 -> "Gemini API 인증 실패 — Settings 안 API key 등록 또는 갱신 의무."
                404 -> "Gemini 모델 미존재 — model 이름 확인."
                429 -> buildFriendly429Message(errorMsg)
                503 -> "Gemini API 일시 응답 불가 — 잠시 후 자동 재시도 진행 중. 계속 실패 시 잠시 후 다시 시도."
                else -> "Gemini API 응답 결함 (HTTP ${response.statusCode()}). 잠시 후 다시 시도."
            }

            // The thrown exception carries the friendly text, not the raw API message.
            throw LlmProviderException(
                category = category,
                code = errorCode,
                message = friendlyMessage
            )
        }

        // 성공 응답 파싱
        val json = try {
            // A 200 reply whose body is not a JSON object is reported as INVALID_RESPONSE.
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            throw LlmProviderException(
                category = ErrorCategory.EXTERNAL_SERVICE_ERROR,
                code = "INVALID_RESPONSE",
                message = "Failed to parse Gemini response: ${e.message}"
            )
        }

        // candidates[0] 추출
        val candidates = json["candidates"]?.jsonArray
        // When there are no candidates, the error message includes promptFeedback.blockReason if
        // the reply has one.
        if (candidates.isNullOrEmpty()) {
            // 안전 필터 등으로 content 없는 경우
            val blockReason = json["promptFeedback"]?.jsonObject
                ?.get("blockReason")?.jsonPrimitive?.contentOrNull
            throw LlmProviderException(
                category = ErrorCategory.EXTERNAL_SERVICE_ERROR,
                code = "EMPTY_RESPONSE",
                message = if (blockReason != null) "Gemini blocked: $blockReason"
                          else "Gemini returned no candidates"
            )
        }

        // Only the first candidate is read, and any others are ignored.
        val candidate = candidates[0].jsonObject
        val content = candidate["content"]?.jsonObject
        // A candidate without content or parts yields empty text and no tool uses, not an error.
        val parts = content?.get("parts")?.jsonArray ?: JsonArray(emptyList())

        // 텍스트 파트 수집
        val texts = parts.mapNotNull { part ->
            part.jsonObject["text"]?.jsonPrimitive?.contentOrNull
        }
        // Text parts are joined with no separator, so split output is put back together exactly.
        val text = texts.joinToString("")

        // toolUses[] — Gemini functionCall → ToolUseBlock 매핑
        val toolUses = parts.mapNotNull { part ->
            val functionCall = part.jsonObject["functionCall"]?.jsonObject
                ?: return@mapNotNull null
            val name = functionCall["name"]?.jsonPrimitive?.content ?: ""
            val argsObj = functionCall["args"]?.jsonObject ?: JsonObject(emptyMap())
            // Gemini calls have no separate id, so the function name is used as the id. call()
            // sends it back as the functionResponse name. Two calls to the same function in one
            // reply get the same id.
            ToolUseBlock(id = name, name = name, input = argsObj)
        }

        // finishReason 매핑
        val geminiFinishReason = candidate["finishReason"]?.jsonPrimitive?.contentOrNull ?: "STOP"
        // A missing finishReason is treated as STOP and so maps to "stop".
        val finishReason = mapFinishReason(geminiFinishReason)

        // usageMetadata 파싱:
        //   - promptTokenCount = 전체 input (cached + non-cached)
        //   - cachedContentTokenCount = 그 중 cache hit 분
        val usage = json["usageMetadata"]?.jsonObject
        // Missing usage fields count as 0, so a reply without usageMetadata adds a zero-token
        // entry to the TPM window.
        val promptTokens = usage?.get("promptTokenCount")?.jsonPrimitive?.intOrNull ?: 0
        val completionTokens = usage?.get("candidatesTokenCount")?.jsonPrimitive?.intOrNull ?: 0
        val cachedTokens = usage?.get("cachedContentTokenCount")?.jsonPrimitive?.intOrNull ?: 0
        if (cachedTokens > 0) {
            // Example: 3,000 cached tokens out of 4,000 prompt tokens logs 75%. maxOf keeps the
            // division safe when promptTokens is 0.
            println("[GEMINI-CACHE-HIT] ✅ implicit cache hit: cached=$cachedTokens / total_input=$promptTokens " +
                "(${cachedTokens * 100 / maxOf(promptTokens, 1)}% prefix 재사용) — Free Tier 도 자동 작동")
        }

        // Tool uses go in toolUseBlocks and text in content, so a reply can carry both.
        return LlmResponse(
            content = text,
            finishReason = finishReason,
            usage = LlmUsage.of(promptTokens, completionTokens),
            toolUseBlocks = toolUses
        )
    }

    /**
     * Gemini finishReason → 표준 코드 매핑
     *   STOP → "stop"
     *   MAX_TOKENS → "length"
     *   SAFETY → "content_filter"
     *   RECITATION → "content_filter"
     */
    private fun mapFinishReason(geminiReason: String): String = when (geminiReason) {
        "STOP" -> "stop"
        "MAX_TOKENS" -> "length"
        "SAFETY" -> "content_filter"
        "RECITATION" -> "content_filter"
        else -> geminiReason.lowercase()
    }

    /**
     * There is no in-flight request to abort, so this reports success without doing anything.
     */
    override suspend fun cancel(executionId: String): Boolean = true

    /**
     * Gemini Native Google Search grounding.
     *
     * `tools: [{google_search: {}}]` 활성. Gemini 가 검색 + 결과 + grounding metadata 응답.
     *
     * 응답 형식:
     * ```
     * candidates[0].content.parts[]: [{text: "..."}]
     * candidates[0].groundingMetadata: {groundingChunks: [{web: {uri, title}}, ...]}
     * ```
     */
    suspend fun nativeWebSearch(query: String, maxResults: Int = 5): NativeSearchResult {
        // Unlike call(), this path does not record a call or tokens in the shared windows and does
        // not retry. It always uses defaultModel.
        println("[GEMINI-GROUNDING] ▶ START query='${query.take(100)}' maxResults=$maxResults model=$defaultModel")
        if (apiKey.isBlank()) {
            println("[GEMINI-GROUNDING] ✗ API key 미등록 — abort")
            return NativeSearchResult(
                isSuccess = false,
                error = "Gemini API key 미등록 — Settings 안 등록 의무.",
                text = "",
                sources = emptyList()
            )
        }

        // The request carries only the query as a user turn plus the google_search tool. It has no
        // system prompt and no generation settings.
        val url = "$baseUrl/models/$defaultModel:generateContent?key=$apiKey"
        val requestBody = buildJsonObject {
            putJsonArray("contents") {
                addJsonObject {
                    put("role", "user")
                    putJsonArray("parts") {
                        addJsonObject { put("text", query) }
                    }
                }
            }
            putJsonArray("tools") {
                addJsonObject {
                    // An empty object is enough to turn on the built-in search tool.
                    putJsonObject("google_search") {}
                }
            }
        }
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(NATIVE_WEB_SEARCH_TIMEOUT_MS))
            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
            .build()

        // Every failure is returned as a result with isSuccess false instead of thrown. Callers
        // must check isSuccess.
        val response = try {
            httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            println("[GEMINI-GROUNDING-TIMEOUT] query='${query.take(80)}' err=${e.message?.take(120)} timeout=${NATIVE_WEB_SEARCH_TIMEOUT_MS}ms")
            return NativeSearchResult(
                isSuccess = false,
                error = "Gemini grounding 호출 실패: ${e.message}",
                text = "",
                sources = emptyList()
            )
        }

        // Any status other than 200, including 429, ends the search immediately with the first 200
        // characters of the body as the error.
        if (response.statusCode() != 200) {
            println("[GEMINI-GROUNDING-ERROR] status=${response.statusCode()} body=${response.body().take(400)}")
            return NativeSearchResult(
                isSuccess = false,
                error = "Gemini grounding HTTP ${response.statusCode()}: ${response.body().take(200)}",
                text = "",
                sources = emptyList()
            )
        }

        // 응답 파싱
        val root = try {
            Json.parseToJsonElement(response.body()).jsonObject
        } catch (e: Exception) {
            return NativeSearchResult(false, "Gemini grounding 응답 파싱 실패: ${e.message}", "", emptyList())
        }

        // A reply without candidates is still reported as a success, with empty text and no
        // sources.
        val candidate = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
        val text = candidate?.get("content")?.jsonObject
            ?.get("parts")?.jsonArray
            ?.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }
            ?.joinToString("\n\n") ?: ""

        // groundingMetadata — sources 추출
        val groundingChunks = candidate?.get("groundingMetadata")?.jsonObject
            ?.get("groundingChunks")?.jsonArray
            ?: JsonArray(emptyList())

        // maxResults is applied before filtering, so chunks without web or uri reduce the count
        // below maxResults. A maxResults of 0 returns no sources.
        val sources = groundingChunks.take(maxResults).mapNotNull { chunk ->
            val web = chunk.jsonObject["web"]?.jsonObject ?: return@mapNotNull null
            val url = web["uri"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val title = web["title"]?.jsonPrimitive?.contentOrNull ?: ""
            NativeSearchSource(url = url, title = title)
        }

        // Paragraph breaks join the text parts here, unlike the direct join in parseResponse.
        println("[GEMINI-GROUNDING] query='${query.take(80)}' textLen=${text.length} sources=${sources.size}")
        return NativeSearchResult(
            isSuccess = true,
            error = null,
            text = text,
            sources = sources
        )
    }

    /**
     * Gemini 가용 모델 list 조회.
     *
     * GET {baseUrl}/models?key={apiKey} → models[] 응답 parsing.
     * `models[].name = "models/gemini-..."` → "gemini-..." 추출, gemini- 모델만 포함.
     *
     * apiKey 미등록 또는 실패 시 emptyList() 반환.
     */
    override suspend fun listModels(): List<ModelInfo> {
        // A missing key, a non-200 status, a missing models array or any exception all produce an
        // empty list, so callers cannot tell failure from no models.
        if (apiKey.isBlank()) return emptyList()

        return try {
            val url = "$baseUrl/models?key=$apiKey"
            val httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build()

            // This is a blocking send with its own 10-second request timeout.
            val response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) return emptyList()

            val root = Json.parseToJsonElement(response.body()).jsonObject
            val models = root["models"]?.jsonArray ?: return emptyList()

            models.mapNotNull { element ->
                val obj = element.jsonObject
                // Entries without a name are skipped. Names are stripped of the "models/" prefix,
                // and only ids starting with "gemini-" are kept.
                val nameField = obj["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
                // "models/gemini-1.5-pro" → "gemini-1.5-pro"
                val id = nameField.removePrefix("models/")
                if (!id.startsWith("gemini-")) return@mapNotNull null  // 비-gemini 제외 (embedding 등)

                // A present but non-integer token limit makes .int throw. The outer catch then
                // returns an empty list for the whole call.
                ModelInfo(
                    id = id,
                    name = obj["displayName"]?.jsonPrimitive?.content ?: id,
                    provider = "GOOGLE",
                    tier = "UNKNOWN",
                    description = obj["description"]?.jsonPrimitive?.content,
                    maxContextTokens = obj["inputTokenLimit"]?.jsonPrimitive?.int,
                    maxOutputTokens = obj["outputTokenLimit"]?.jsonPrimitive?.int
                )
            }.sortedBy { it.id }
        } catch (e: Exception) {
            // The result above is sorted by id, so the order is stable whatever order the API
            // returns.
            emptyList()
        }
    }
}
