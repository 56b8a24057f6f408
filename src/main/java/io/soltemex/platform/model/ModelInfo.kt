package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * LLM 모델 카탈로그 항목.
 *
 * - [tier]: "RECOMMENDED" / "BUDGET" / "HIGH_PERF" / "PREMIUM" / "UNKNOWN"
 * - [costNote]: 비용 안내 ([ModelTier.costNote])
 */
@Serializable
data class ModelInfo(
    val id: String,
    val name: String,
    val provider: String,
    val tier: String,
    val costNote: String? = null,
    val maxContextTokens: Int? = null,
    val maxOutputTokens: Int? = null,
    val description: String? = null
)
