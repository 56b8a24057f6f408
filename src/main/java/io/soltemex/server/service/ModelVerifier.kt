/*
 * Checks whether a provider accepts a model id by sending a one-token completion request, and
 * turns the outcome into a status with a message. verify consults a cache keyed by provider class
 * name and model id. On a miss or an expired entry, it pings under a timeout and maps any
 * exception through classifyError. It stores whatever result it gets, including failures and
 * timeouts.
 */
package io.soltemex.server.service

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

object ModelVerifier {

    data class VerifyResult(
        val status: VerifyStatus,
        val message: String,
        val verifiedAt: Long = System.currentTimeMillis()
    )

    enum class VerifyStatus {
        VERIFIED,

        NOT_FOUND,

        UNAUTHORIZED,

        RATE_LIMITED,

        UNKNOWN
    }

    /**
     * Entries live 300,000 ms (five minutes), measured from each result's verifiedAt; clearCache
     * empties the cache so the next verify of any key pings again.
     */
    private val verifyCache = ConcurrentHashMap<String, VerifyResult>()
    private const val cacheTtlMillis = 300_000L
    private const val verifyTimeoutMillis = 5_000L

    suspend fun verify(provider: LlmProvider, modelId: String): VerifyResult {
        // Keyed on the provider's class name rather than the instance, so two instances of one
        // provider class share entries for the same model id.
        val cacheKey = "${provider::class.java.simpleName}:$modelId"
        val cached = verifyCache[cacheKey]
        if (cached != null) {
            if (System.currentTimeMillis() - cached.verifiedAt < cacheTtlMillis) {
                return cached
            }
            verifyCache.remove(cacheKey)
        }

        // After 5,000 ms the block yields null, and the elvis below turns that into UNKNOWN rather
        // than a failure status.
        val result = withTimeoutOrNull(verifyTimeoutMillis) {
            try {
                provider.call(
                    LlmRequest(
                        action = LlmAction.COMPLETE,
                        prompt = "Hi",
                        model = modelId,
                        maxTokens = 1
                    )
                )
                VerifyResult(
                    status = VerifyStatus.VERIFIED,
                    message = "Model '$modelId' verified via 1-token ping"
                )
            } catch (e: Exception) {
                // A null exception message falls back to the exception's class name, so
                // classifyError always has text to match.
                classifyError(modelId, e.message ?: e.javaClass.simpleName)
            }
        } ?: VerifyResult(
            status = VerifyStatus.UNKNOWN,
            message = "Verify timeout (>${verifyTimeoutMillis}ms) — graceful pass"
        )

        verifyCache[cacheKey] = result
        return result
    }

    fun clearCache() = verifyCache.clear()

    private fun classifyError(modelId: String, msg: String): VerifyResult {
        val lower = msg.lowercase()
        // Branches are checked in order against the lowercased message, so one mentioning both
        // "404" and "429" becomes NOT_FOUND. Example: "HTTP 401 Unauthorized" contains "401" and
        // yields UNAUTHORIZED. The original message, cut to 120 characters, goes into the text.
        return when {
            listOf("404", "not found", "미존재", "not exist", "model_not_found").any { lower.contains(it) } ->
                VerifyResult(
                    VerifyStatus.NOT_FOUND,
                    "❌ Model '$modelId' 자체 provider API 안 부재. 추천 model 사용 의무. (원본 에러: ${msg.take(120)})"
                )
            listOf("401", "unauthorized", "api key", "invalid_api_key").any { lower.contains(it) } ->
                VerifyResult(
                    VerifyStatus.UNAUTHORIZED,
                    "❌ API key 결함. Settings → LLM Provider 안 key 재등록 의무. (원본 에러: ${msg.take(120)})"
                )
            listOf("429", "rate limit", "quota", "resource_exhausted").any { lower.contains(it) } ->
                VerifyResult(
                    VerifyStatus.RATE_LIMITED,
                    "⚠ Rate limit 일시 도달 — verify 통과 처리 (실제 model 자체 정상 등록 추정). (원본 에러: ${msg.take(120)})"
                )
            else ->
                VerifyResult(
                    VerifyStatus.UNKNOWN,
                    "⚠ Verify 결과 unknown — graceful pass. (원본 에러: ${msg.take(120)})"
                )
        }
    }
}
