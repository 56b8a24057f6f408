package io.soltemex.execution.impl

import java.util.concurrent.ConcurrentHashMap

/**
 * LLM Usage Tracker — provider 별 호출 수, 토큰, 비용, 소요 시간을 누적한다.
 */
object LlmUsageTracker {

    /** provider 1개의 누적 사용량 */
    data class Totals(
        val calls: Long = 0,
        val inputTokens: Long = 0,
        val outputTokens: Long = 0,
        val cacheTokens: Long = 0,
        val costUsd: Double = 0.0,
        val durationMs: Long = 0
    )

    private val totals = ConcurrentHashMap<String, Totals>()

    fun record(
        provider: String,
        inputTokens: Int,
        outputTokens: Int,
        cacheTokens: Int = 0,
        costUsd: Double = 0.0,
        durationMs: Long = 0
    ) {
        totals.merge(provider, Totals(1, inputTokens.toLong(), outputTokens.toLong(), cacheTokens.toLong(), costUsd, durationMs)) { a, b ->
            Totals(
                a.calls + b.calls, a.inputTokens + b.inputTokens, a.outputTokens + b.outputTokens,
                a.cacheTokens + b.cacheTokens, a.costUsd + b.costUsd, a.durationMs + b.durationMs
            )
        }
    }
}
