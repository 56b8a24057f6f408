package io.soltemex.execution.impl

/**
 * LLM 한 번 호출 후 응답에 포함된 사용량 정보.
 *
 * [plus] 로 여러 호출의 사용량을 합산한다.
 */
data class LlmUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
    /** 캐시 hit 토큰 (없으면 0) */
    val cacheReadTokens: Int = 0,
    /** 호출 비용(USD). 없으면 0 */
    val costUsd: Double = 0.0,
    /** 호출한 모델 식별자 */
    val model: String? = null
) {
    /**
     * Counters add up, and Int sums wrap silently on overflow. The model keeps the left operand's
     * value, falling back to other.model only when it is null.
     */
    operator fun plus(other: LlmUsage) = LlmUsage(
        promptTokens = promptTokens + other.promptTokens,
        completionTokens = completionTokens + other.completionTokens,
        totalTokens = totalTokens + other.totalTokens,
        cacheReadTokens = cacheReadTokens + other.cacheReadTokens,
        costUsd = costUsd + other.costUsd,
        model = model ?: other.model
    )

    companion object {
        // Identity for plus: its null model lets ZERO + u keep u.model.
        val ZERO = LlmUsage(0, 0, 0)

        // totalTokens is derived, e.g. of(120, 30) gives 150; cache and cost stay 0.
        fun of(promptTokens: Int, completionTokens: Int, model: String? = null) = LlmUsage(
            promptTokens = promptTokens,
            completionTokens = completionTokens,
            totalTokens = promptTokens + completionTokens,
            model = model
        )
    }
}
