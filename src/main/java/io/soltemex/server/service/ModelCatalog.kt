/*
 * Holds a fixed, in-memory list of model descriptions grouped by provider code and answers lookups
 * over it. findByProvider and findRecommended filter that list by provider code, ignoring case,
 * and resolve looks up one exact id. When resolve misses, it guesses a provider from the id's
 * prefix and builds a placeholder entry whose cost note points to that provider's recommended
 * model, found through findRecommended. The list is built once and never changed, so lookups share
 * no mutable state.
 */
package io.soltemex.server.service

import io.soltemex.platform.model.ModelInfo
import io.soltemex.platform.model.ModelTier

object ModelCatalog {

    /**
     * Order matters here: findRecommended returns the first RECOMMENDED entry of a provider, so
     * when a provider has several, the earlier one is the one suggested. Tier is a plain string
     * compared exactly, unlike provider, so its spelling and case must match "RECOMMENDED"; the
     * ModelTier enum only supplies cost notes. Each of the five provider codes listed has at least
     * one RECOMMENDED entry, so findRecommended returns non-null for all of them.
     */
    val models: List<ModelInfo> = listOf(
        ModelInfo(
            id = "gpt-4o-mini", name = "GPT-4o Mini", provider = "OPENAI",
            tier = "RECOMMENDED", maxContextTokens = 128_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "gpt-4o", name = "GPT-4o", provider = "OPENAI",
            tier = "HIGH_PERF", costNote = ModelTier.HIGH_PERF.costNote(),
            maxContextTokens = 128_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "o1", name = "o1", provider = "OPENAI",
            tier = "PREMIUM", costNote = ModelTier.PREMIUM.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "gpt-3.5-turbo", name = "GPT-3.5 Turbo", provider = "OPENAI",
            tier = "BUDGET", costNote = ModelTier.BUDGET.costNote(),
            maxContextTokens = 16_385, maxOutputTokens = 4_096
        ),

        ModelInfo(
            id = "claude-sonnet-4-6", name = "Claude Sonnet 4.6", provider = "ANTHROPIC",
            tier = "RECOMMENDED",
            maxContextTokens = 200_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-opus-4-7", name = "Claude Opus 4.7", provider = "ANTHROPIC",
            tier = "PREMIUM", costNote = ModelTier.PREMIUM.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-haiku-4-5-20251001", name = "Claude Haiku 4.5", provider = "ANTHROPIC",
            tier = "BUDGET",
            maxContextTokens = 200_000, maxOutputTokens = 8_192
        ),
        ModelInfo(
            id = "claude-sonnet-4-20250514", name = "Claude Sonnet 4 (legacy)", provider = "ANTHROPIC",
            tier = "RECOMMENDED",
            maxContextTokens = 200_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-opus-4-20250514", name = "Claude Opus 4 (legacy)", provider = "ANTHROPIC",
            tier = "PREMIUM", costNote = ModelTier.PREMIUM.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-3-5-haiku-20241022", name = "Claude 3.5 Haiku (legacy)", provider = "ANTHROPIC",
            tier = "BUDGET", costNote = ModelTier.BUDGET.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 8_192
        ),

        ModelInfo(
            id = "gemini-3.1-flash-lite", name = "Gemini 3.1 Flash-Lite (기본)", provider = "GOOGLE",
            tier = "RECOMMENDED",
            maxContextTokens = 1_000_000, maxOutputTokens = 65_536
        ),

        ModelInfo(
            id = "sonnet", name = "Claude Sonnet", provider = "CLAUDE_CODE",
            tier = "RECOMMENDED",
            maxContextTokens = 200_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "opus", name = "Claude Opus", provider = "CLAUDE_CODE",
            tier = "PREMIUM", costNote = ModelTier.PREMIUM.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "haiku", name = "Claude Haiku", provider = "CLAUDE_CODE",
            tier = "BUDGET", costNote = ModelTier.BUDGET.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 8_192
        ),

        ModelInfo(
            id = "gpt-5.4", name = "GPT-5.4", provider = "CODEX",
            tier = "HIGH_PERF",
            maxContextTokens = 1_000_000, maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "gpt-5.4-mini", name = "GPT-5.4 Mini", provider = "CODEX",
            tier = "RECOMMENDED",
            maxContextTokens = 1_000_000, maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "o3", name = "o3", provider = "CODEX",
            tier = "PREMIUM", costNote = ModelTier.PREMIUM.costNote(),
            maxContextTokens = 200_000, maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "o4-mini", name = "o4 Mini", provider = "CODEX",
            tier = "HIGH_PERF",
            maxContextTokens = 200_000, maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "gpt-4.1", name = "GPT-4.1", provider = "CODEX",
            tier = "HIGH_PERF",
            maxContextTokens = 1_047_576, maxOutputTokens = 32_768
        ),
        ModelInfo(
            id = "gpt-4.1-mini", name = "GPT-4.1 Mini", provider = "CODEX",
            tier = "BUDGET",
            maxContextTokens = 1_047_576, maxOutputTokens = 32_768
        ),
        ModelInfo(
            id = "gpt-4.1-nano", name = "GPT-4.1 Nano", provider = "CODEX",
            tier = "BUDGET", costNote = ModelTier.BUDGET.costNote(),
            maxContextTokens = 1_047_576, maxOutputTokens = 32_768
        )
    )

    /**
     * Returns every entry whose provider code equals the argument ignoring case, in list order; an
     * unknown or empty code yields an empty list.
     */
    fun findByProvider(provider: String): List<ModelInfo> {
        return models.filter { it.provider.equals(provider, ignoreCase = true) }
    }

    /**
     * Case-insensitive on provider but exact on tier; returns null when the provider has no
     * RECOMMENDED entry, for instance the "UNKNOWN" code that resolve can produce.
     */
    fun findRecommended(provider: String): ModelInfo? {
        return models.find {
            it.provider.equals(provider, ignoreCase = true) && it.tier == "RECOMMENDED"
        }
    }

    /**
     * The id match is exact and case-sensitive, so an id differing only in case misses and gets a
     * placeholder. The placeholder is never added to models, so repeated calls build a new one
     * each time.
     */
    fun resolve(modelId: String): ModelInfo {
        models.find { it.id == modelId }?.let { return it }

        // Unknown id: guess the provider from the id prefix
        val provider = when {
            modelId.startsWith("gpt-") || modelId.startsWith("o1") -> "OPENAI"
            modelId.startsWith("claude-") -> "ANTHROPIC"
            modelId.startsWith("gemini-") -> "GOOGLE"
            else -> "UNKNOWN"
        }

        val recommended = findRecommended(provider)
        return ModelInfo(
            id = modelId,
            name = modelId,
            provider = provider,
            tier = "UNKNOWN",
            costNote = if (recommended != null)
                "Unrecognized model. Would you like to use the recommended model (${recommended.id})?"
            else
                "Unrecognized model."
        )
    }
}
