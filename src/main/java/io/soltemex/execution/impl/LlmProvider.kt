package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

/**
 * LLM provider abstraction.
 */
interface LlmProvider {
    suspend fun call(request: LlmRequest): LlmResponse

    /** Provider default model name */
    val defaultModel: String

    /** Provider default max tokens */
    val defaultMaxTokens: Int

    /** Rate limit wait time. Returns delay millis (0 = proceed immediately). */
    suspend fun preCallWaitMs(): Long = 0L

    /** Whether this provider has RPM rate limits */
    val isRpmLimited: Boolean get() = false

    /**
     * Streaming LLM call. Default: fallback to non-streaming call(),
     * delivering the whole content as a single token.
     */
    @Throws(LlmProviderException::class)
    suspend fun callStreaming(
        request: LlmRequest,
        onToken: (token: String) -> Unit
    ): LlmResponse {
        // Nothing reaches onToken until the full non-streaming call has finished.
        val response = call(request)
        // Called exactly once with the whole content, even when it is empty, so callers that join
        // the tokens get the same text as the returned response.
        onToken(response.content)
        return response
    }

    /**
     * Whether this provider supports streaming. Default: false.
     */
    val supportsStreaming: Boolean get() = false

    /**
     * List available models from this provider.
     * Default: returns empty list.
     */
    suspend fun listModels(): List<ModelInfo> = emptyList()

    /**
     * Cancel an in-flight LLM request by executionId.
     * Returns true if a request was actually cancelled.
     */
    suspend fun cancel(executionId: String): Boolean
}
