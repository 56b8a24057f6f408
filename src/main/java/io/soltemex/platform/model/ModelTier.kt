/*
 * Each tier constant carries a fixed English cost note, which costNote returns as display text for
 * catalog entries.
 */
package io.soltemex.platform.model

/**
 * 모델 비용 tier.
 */
enum class ModelTier(private val note: String) {
    BUDGET("Low cost — suited to simple, high-volume tasks."),
    HIGH_PERF("Higher cost per token than the recommended model."),
    PREMIUM("Premium pricing — considerably more expensive per token.");

    fun costNote(): String = note
}
