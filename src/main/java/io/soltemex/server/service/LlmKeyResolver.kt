package io.soltemex.server.service

import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.CascadeLlmProvider
import io.soltemex.execution.impl.ChatGptOAuthProvider
import io.soltemex.execution.impl.ClaudeBridgeProvider
import io.soltemex.execution.impl.ClaudeCodeProvider
import io.soltemex.execution.impl.CodexBridgeProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.OllamaProvider
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.platform.crypto.ApiKeyCipher
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.registry.ServiceRegistry

/**
 * LlmKeyResolver — resolve LLM provider + create provider instance
 *
 * Priority:
 * 1. System LLM Config — gate: systemLlmConfig != null && applyToAll
 * 2. User's activeSource — 사용자 명시적 선택 (이 소스가 해결 안 되면 우선순위 진행)
 * 3. Project Policy LLM Key — gate: shareKeyWithMembers + projectId != null
 * 4. User/Personal LLM Key (또는 subscription marker) — gate: userId != null + key exists
 * 5. Global Bridge — gate: bridgeConfig.active
 * 6. null
 *
 * Gate: apiKey가 존재해야 해당 소스를 사용할 수 있다.
 * 사용자의 activeSource는 명시적 선택이지만 해결되지 않으면 우선순위대로 진행.
 * Codex/Claude Code subscription marker 경로는 api_key를 요구하지 않는다.
 */
object LlmKeyResolver {

    /**
     * Gate 기반 우선순위로 LLM 소스를 해결한다.
     * 각 소스는 apiKey가 있을 때만 사용. 첫 번째 해결 성공 소스를 반환.
     */
    fun resolveConfig(
        projectId: Long?,
        userId: Long?,
        store: PlatformStore
    ): ResolvedLlmConfig? {
        // 1) System LLM Config — apiKey 없으면 skip
        resolveSystemConfig(store)?.let { return it }

        // 2) User's activeSource — apiKey 없으면 skip (명시적 선택이지만 해결 불가 시 진행)
        resolveActiveSource(userId, projectId, store)?.let { return it }

        // 3) Project Policy LLM Key (gate: shareKeyWithMembers)
        resolveProjectPolicyConfig(projectId, store)?.let { return it }

        // 4) User/Personal LLM Key (또는 subscription marker)
        resolvePersonalConfig(userId, store)?.let { return it }

        // 5) Global Bridge (gate: bridgeConfig.active)
        resolveBridgeAutoConfig()?.let { return it }

        // 6) 해결 불가
        return null
    }

    /**
     * ResolvedLlmConfig → LlmProvider 인스턴스 생성
     *
     * override가 비어있으면 config의 governorModel → 기본 모델 순으로 폴백.
     */
    fun createProvider(config: ResolvedLlmConfig, modelOverride: String? = null, userId: Long? = null): LlmProvider {
        // model 해소 — 사용자 선택 > config > 기본값 (provider 일치 검증)
        // config.governorModel이 config.provider와 맞지 않을 수 있으므로
        // → createProvider로 전달되기 전에 config.provider 와 일치하는지 검증
        val rawModel = modelOverride
            ?: config.governorModel
            ?: defaultModel(config.provider)
        // Running the chosen model through validation stops a stale governorModel from another
        // provider from being sent to this one. For example, "o4-mini" is kept for CODEX but
        // replaced with the default under OPENAI.
        val model = resolveModel(rawModel, config.provider)

        // The provider is uppercased, so stored case does not matter. A null provider falls to the
        // else branch and gets an OpenAI client.
        return when (config.provider?.uppercase()) {
            "OPENAI" -> OpenAIProvider.fromEnv(model, apiKey = config.apiKey, baseUrl = config.baseUrl)
            "ANTHROPIC" -> AnthropicProvider.fromEnv(model, apiKey = config.apiKey, baseUrl = config.baseUrl)
            "OLLAMA" -> OllamaProvider.fromEnv(model, baseUrl = config.baseUrl)
            "CLAUDE_CODE", "CLAUDE_BRIDGE" -> {
                // 저장된 Bridge 설정 → Claude Code CLI → 로컬 Bridge 순
                ClaudeBridgeProvider.fromMetaStore(ServiceRegistry.metaStore, model)
                    ?: if (ClaudeCodeProvider.isAvailable()) {
                        // The CLI is tried only when no stored bridge config yields a provider.
                        // The fixed local bridge is the last resort.
                        ClaudeCodeProvider.create(model)
                    } else {
                        ClaudeBridgeProvider.create(model, bridgeUrl = "http://127.0.0.1:8237")
                    }
            }
            "CODEX" -> {
                // 경로: 1) CodexBridge(app-server) 2) ChatGPT OAuth(직접 HTTP) 3) 기본 CodexBridge
                val codexProvider: LlmProvider = CodexBridgeProvider.fromConfig(ServiceRegistry.metaStore)?.also {
                    println("[LLM-KEY-RESOLVER] CODEX → CodexBridgeProvider (app-server, config active)")
                }
                    ?: ChatGptOAuthProvider.fromConfig(ServiceRegistry.metaStore)?.also {
                        println("[LLM-KEY-RESOLVER] CODEX → ChatGptOAuthProvider (direct HTTP fallback)")
                    }
                    ?: run {
                        // Reached only when neither stored config yields a provider. This is the
                        // only Codex path that uses the resolved model.
                        println("[LLM-KEY-RESOLVER] CODEX → CodexBridgeProvider (default, no config)")
                        CodexBridgeProvider(model)
                    }

                // Codex에 Gemini fallback 연결
                // System 또는 사용자의 GEMINI/GOOGLE 키 탐색 → 없으면 단독 Codex
                val geminiKey = findGeminiKey(userId)
                // The cascade wraps whichever Codex provider was chosen above. Without a
                // decryptable Gemini key, Codex is returned alone with no fallback.
                if (geminiKey != null) {
                    val fallback = GeminiProvider.fromConfig(
                        model = "gemini-3.1-flash-lite",
                        apiKey = geminiKey,
                        baseUrl = "https://generativelanguage.googleapis.com/v1beta"
                    )
                    println("[LLM-KEY-RESOLVER] CODEX cascade: primary=ChatGPT → fallback=gemini-3.1-flash-lite")
                    CascadeLlmProvider(codexProvider, fallback)
                } else {
                    codexProvider
                }
            }
            "GOOGLE", "GEMINI" -> {
                // "gemini-auto-cascade" reaches this branch because its prefix "gemini" passes
                // resolveModel. Both tiers share the config's key and base URL.
                if (model == "gemini-auto-cascade") {
                    val primary = GeminiProvider.fromConfig(model = "gemini-3-flash-preview", apiKey = config.apiKey, baseUrl = config.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta")
                    val fallback = GeminiProvider.fromConfig(model = "gemini-3.1-flash-lite", apiKey = config.apiKey, baseUrl = config.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta")
                    println("[LLM-KEY-RESOLVER] Auto Cascade: gemini-3-flash-preview (primary) → gemini-3.1-flash-lite (fallback)")
                    CascadeLlmProvider(primary, fallback)
                } else {
                    // Unlike the cascade, a null baseUrl is passed through unchanged here.
                    GeminiProvider.fromEnv(model, apiKey = config.apiKey, baseUrl = config.baseUrl)
                }
            }
            else -> {
                // Unknown providers still get a client, built with the config's key and base URL.
                println("[LLM-KEY-RESOLVER] Unknown provider '${config.provider}', using OpenAI as default")
                OpenAIProvider.fromEnv(model, apiKey = config.apiKey, baseUrl = config.baseUrl)
            }
        }
    }

    /**
     * 간편 버전 — 항상 null을 반환한다.
     */
    fun findProvider(userId: String): LlmProvider? {
        return null
    }

    /**
     * 요청 모델 이름으로 provider 생성 — 해결된 키 설정이 없을 때 채팅이 쓴다.
     * 모델 카탈로그의 provider 가 키 없이 쓰는 것(Claude Code/Bridge, Codex, Ollama)이면 그 provider,
     * 키가 필요한 provider 거나 알 수 없는 모델이면 null (Gate: apiKey 없이는 쓰지 않는다).
     */
    fun providerForModel(model: String): LlmProvider? {
        val provider = ModelCatalog.resolve(model).provider
        if (provider !in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA")) return null
        return createProvider(ResolvedLlmConfig("MODEL", provider, null, "", model, model, null), model)
    }

    // ─── Model Provider Validation ──────────────
    // 특정 provider의 모델만 허용. 틀린 모델 패턴이면 해당 provider의 기본 모델로 폴백.

    private fun resolveModel(requestedModel: String?, provider: String?): String {
        // A null provider goes straight to the else default model.
        val p = provider?.uppercase() ?: return defaultModel(provider)
        if (requestedModel.isNullOrBlank()) return defaultModel(provider)

        // substringBefore returns the whole string when there is no '-', so "claude-sonnet-4"
        // gives "claude" and "sonnet" stays "sonnet"; both are valid for CLAUDE_CODE.
        val prefix = requestedModel.substringBefore('-').lowercase()
            .let { if (p == "OLLAMA") it.takeWhile { c -> c.isLetter() } else it }
        val validPrefixes = when (p) {
            "OLLAMA" -> setOf("llama", "qwen", "deepseek", "gemma", "mistral", "phi")
            "OPENAI" -> setOf("gpt", "o1", "o3")
            "CODEX" -> setOf("gpt", "o3", "o4")
            "ANTHROPIC" -> setOf("claude")
            "CLAUDE_CODE" -> setOf("sonnet", "opus", "haiku", "claude")
            "GOOGLE", "GEMINI" -> setOf("gemini")
            else -> emptySet()  // 알 수 없는 provider → 검증 패스
        }

        // An empty set means no check, so providers without a list here, such as CLAUDE_BRIDGE,
        // keep the requested model unchanged. For example, "gpt-4o" under ANTHROPIC gives prefix
        // "gpt" and is replaced by the ANTHROPIC default.
        if (validPrefixes.isNotEmpty() && prefix !in validPrefixes) {
            val fallback = defaultModel(provider)
            println("[LLM-KEY-RESOLVER] model '$requestedModel' mismatches provider '$provider' — fallback to '$fallback'")
            return fallback
        }
        return requestedModel
    }

    // ─── 기본 모델 ────────────────────────────────────────────

    private fun defaultModel(provider: String?): String = when (provider?.uppercase()) {
        "OPENAI" -> "gpt-5.4-nano"
        "ANTHROPIC" -> "claude-sonnet-4-20250514"
        "OLLAMA" -> OllamaProvider.autoSelectFastModel() ?: "qwen2.5:7b"
        "CLAUDE_CODE", "CLAUDE_BRIDGE" -> "sonnet"
        "CODEX" -> "gpt-5.4"
        "GOOGLE", "GEMINI" -> "gemini-3.1-flash-lite"
        else -> "gpt-5.4-nano"
    }

    // ─── 개별 소스 해결 ───────────────────────────────────────

    /**
     * User's activeSource 해결.
     * 사용자가 명시적으로 선택한 소스. 해당 소스가 해결 가능하면 사용, 불가 시 우선순위대로 진행.
     */
    private fun resolveActiveSource(userId: Long?, projectId: Long?, store: PlatformStore): ResolvedLlmConfig? {
        if (userId == null) return null
        return try {
            val userConfig = store.findUserLlmConfig(userId) ?: return null
            // Any letter case is accepted. An unrecognised source makes resolveSourceConfig return
            // null, and resolution continues.
            val activeSource = userConfig.activeSource?.uppercase() ?: return null

            resolveSourceConfig(activeSource, projectId, userId, store)
        } catch (_: Exception) { null }
    }

    /**
     * 특정 소스를 ResolvedLlmConfig로 변환. Gate가 닫혀있거나 key가 없으면 null.
     */
    private fun resolveSourceConfig(source: String, projectId: Long?, userId: Long?, store: PlatformStore): ResolvedLlmConfig? {
        // An explicitly selected SYSTEM source skips the applyToAll gate that resolveSystemConfig
        // enforces, so a user can pick the system key even when it is not applied to everyone.
        return when (source) {
            "SYSTEM" -> {
                try {
                    val sys = store.getSystemLlmConfig() ?: return null
                    // Ollama runs without a key, so an empty string stands in and decryption is
                    // skipped.
                    val ollamaMode = setOf("OLLAMA").contains(sys.llmProvider?.uppercase())
                    val apiKey = if (ollamaMode) "" else {
                        if (sys.llmApiKeyEnc.isNullOrBlank()) return null
                        // A decryption failure yields null, so this source is skipped rather than
                        // used with a bad key.
                        decrypt(sys.llmApiKeyEnc!!) ?: return null
                    }
                    ResolvedLlmConfig(
                        source = "SYSTEM",
                        provider = sys.llmProvider,
                        baseUrl = sys.llmBaseUrl,
                        apiKey = apiKey,
                        governorModel = sys.governorModel,
                        riskModel = sys.generatorModel,
                        embeddingModel = sys.embeddingModel
                    )
                } catch (_: Exception) { null }
            }
            "CODEX" -> {
                try {
                    // config가 비활성이어도 ChatGPT OAuth 사용 가능 시 Codex 사용
                    val codex = ServiceRegistry.metaStore.loadCodexConfig()
                    // An active config keeps its own defaultModel even if it is null;
                    // createProvider then falls back to the CODEX default.
                    if (codex?.active == true) {
                        ResolvedLlmConfig(
                            source = "CODEX",
                            provider = "CODEX",
                            baseUrl = null,
                            apiKey = "",
                            governorModel = codex.defaultModel,
                            riskModel = codex.defaultModel,
                            embeddingModel = null
                        )
                    } else if (ChatGptOAuthProvider.isAvailable()) {
                        // Without an active config, OAuth availability alone is enough to select
                        // Codex.
                        val model = codex?.defaultModel ?: "gpt-5.4"
                        ResolvedLlmConfig(
                            source = "CODEX",
                            provider = "CODEX",
                            baseUrl = null,
                            apiKey = "",
                            governorModel = model,
                            riskModel = model,
                            embeddingModel = null
                        )
                    } else {
                        null
                    }
                } catch (_: Exception) { null }
            }
            "PERSONAL" -> {
                if (userId == null) return null
                try {
                    val userCfg = store.findUserLlmConfig(userId) ?: return null
                    val provider = userCfg.llmProvider?.uppercase()
                    // Subscription-marker and local providers get an empty key and need no stored
                    // ciphertext. Every other provider is skipped when its key is missing or fails
                    // to decrypt.
                    val allowEmptyApiKey = setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA").contains(provider)
                    val apiKey = if (allowEmptyApiKey) {
                        ""
                    } else {
                        if (userCfg.llmApiKeyEnc.isNullOrBlank()) return null
                        decrypt(userCfg.llmApiKeyEnc!!) ?: return null
                    }
                    ResolvedLlmConfig(
                        source = "PERSONAL",
                        provider = userCfg.llmProvider,
                        baseUrl = userCfg.llmBaseUrl,
                        apiKey = apiKey,
                        governorModel = userCfg.governorModel,
                        riskModel = userCfg.generatorModel,
                        embeddingModel = userCfg.embeddingModel
                    )
                } catch (_: Exception) { null }
            }
            "BRIDGE" -> {
                try {
                    val bridge = ServiceRegistry.metaStore.loadBridgeConfig() ?: return null
                    if (!bridge.active) return null
                    // An explicit BRIDGE choice always maps to CLAUDE_CODE with the "sonnet"
                    // model, whatever the bridge serves.
                    ResolvedLlmConfig(
                        source = "BRIDGE",
                        provider = "CLAUDE_CODE",
                        baseUrl = bridge.url,
                        apiKey = "",
                        governorModel = "sonnet",
                        riskModel = "sonnet",
                        embeddingModel = null
                    )
                } catch (_: Exception) { null }
            }
            else -> null
        }
    }

    /**
     * Gate: System LLM Config — apiKey가 있고 applyToAll이면 해당 LLM 사용.
     */
    private fun resolveSystemConfig(store: PlatformStore): ResolvedLlmConfig? {
        return try {
            val config = store.getSystemLlmConfig() ?: return null
            // Gate: apiKey가 있어야 사용 (Ollama는 제외)
            val ollamaMode = setOf("OLLAMA").contains(config.llmProvider?.uppercase())
            if (!ollamaMode && config.llmApiKeyEnc.isNullOrBlank()) return null
            // Gate: applyToAll
            if (!config.applyToAll) return null

            // A failed decryption returns null, so resolution moves on to the next priority
            // instead of failing.
            val apiKey = if (ollamaMode) "" else (decrypt(config.llmApiKeyEnc!!) ?: return null)
            ResolvedLlmConfig(
                source = "SYSTEM",
                provider = config.llmProvider,
                baseUrl = config.llmBaseUrl,
                apiKey = apiKey,
                governorModel = config.governorModel,
                riskModel = config.generatorModel,
                embeddingModel = config.embeddingModel
            )
        } catch (_: Exception) { null }
    }

    /**
     * Gate: shareKeyWithMembers + apiKey 존재 시 Project Policy의 LLM 설정 사용.
     */
    private fun resolveProjectPolicyConfig(projectId: Long?, store: PlatformStore): ResolvedLlmConfig? {
        if (projectId == null) return null
        return try {
            val policy = store.findProjectPolicy(projectId) ?: return null
            // Both a stored key and key sharing are required; either one missing skips the project
            // policy.
            if (policy.llmApiKeyEnc.isNullOrBlank()) return null
            if (!policy.shareKeyWithMembers) return null

            val apiKey = decrypt(policy.llmApiKeyEnc!!) ?: return null
            ResolvedLlmConfig(
                source = "PROJECT",
                provider = policy.llmProvider,
                baseUrl = policy.llmBaseUrl,
                apiKey = apiKey,
                governorModel = policy.governorModel,
                riskModel = policy.generatorModel,
                embeddingModel = policy.embeddingModel
            )
        } catch (_: Exception) { null }
    }

    /**
     * User Personal LLM Key 해결. subscription marker 경로에서는 api_key 없이 허용.
     */
    private fun resolvePersonalConfig(userId: Long?, store: PlatformStore): ResolvedLlmConfig? {
        if (userId == null) return null
        return try {
            val userCfg = store.findUserLlmConfig(userId) ?: return null
            val provider = userCfg.llmProvider?.uppercase()
            // This mirrors the PERSONAL branch of resolveSourceConfig; changing one without the
            // other makes explicit and implicit personal resolution disagree.
            val allowEmptyApiKey = setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA").contains(provider)
            val apiKey = if (allowEmptyApiKey) {
                ""
            } else {
                if (userCfg.llmApiKeyEnc.isNullOrBlank()) return null
                decrypt(userCfg.llmApiKeyEnc!!) ?: return null
            }
            ResolvedLlmConfig(
                source = "PERSONAL",
                provider = userCfg.llmProvider,
                baseUrl = userCfg.llmBaseUrl,
                apiKey = apiKey,
                governorModel = userCfg.governorModel,
                riskModel = userCfg.generatorModel,
                embeddingModel = userCfg.embeddingModel
            )
        } catch (_: Exception) { null }
    }

    /**
     * Gate: bridgeConfig.active → Claude Code Bridge 자동 채택.
     */
    private fun resolveBridgeAutoConfig(): ResolvedLlmConfig? {
        return try {
            val bridge = ServiceRegistry.metaStore.loadBridgeConfig() ?: return null
            if (!bridge.active) return null

            // "BRIDGE_AUTO" marks the implicit last-resort bridge, apart from a user's explicit
            // "BRIDGE" choice.
            ResolvedLlmConfig(
                source = "BRIDGE_AUTO",
                provider = "CLAUDE_CODE",
                baseUrl = bridge.url,
                apiKey = "",
                governorModel = "sonnet",
                riskModel = "sonnet",
                embeddingModel = null
            )
        } catch (_: Exception) {
            null
        }
    }

    // ─── GEMINI/GOOGLE fallback 키 탐색 ────────────────────────
    // Codex cascade의 fallback으로 쓸 Gemini 키
    // 우선순위: System 키 → Personal 키 → null (fallback 없음)

    private fun findGeminiKey(userId: Long?): String? {
        // Without a platform store there is no Gemini fallback at all.
        val store = ServiceRegistry.platformStore ?: return null

        // 1) System LLM Config에서 GEMINI/GOOGLE provider 키 확인
        try {
            val sys = store.getSystemLlmConfig()
            // The system key is reused only when the system provider is GOOGLE or GEMINI.
            // applyToAll is not required here.
            if (sys != null && sys.llmProvider?.uppercase() in setOf("GOOGLE", "GEMINI") && !sys.llmApiKeyEnc.isNullOrBlank()) {
                decrypt(sys.llmApiKeyEnc!!)?.let { return it }
            }
        } catch (_: Exception) {}

        // 2) 사용자의 GOOGLE/GEMINI provider 키를 차례로 확인
        if (userId != null) {
            // GOOGLE is tried before GEMINI, and the first key that decrypts wins.
            for (provider in listOf("GOOGLE", "GEMINI")) {
                // Each lookup has its own catch, so a failure on one provider name still lets the
                // other be tried.
                try {
                    val key = store.findUserProviderKey(userId, provider)
                    if (key != null && !key.apiKeyEnc.isNullOrBlank()) {
                        decrypt(key.apiKeyEnc!!)?.let { return it }
                    }
                } catch (_: Exception) {}
            }
        }

        return null
    }

    // ─── 복호화 ───────────────────────────────────────────────

    private fun decrypt(encrypted: String): String? {
        // Returns null instead of throwing, and every caller treats null as an unusable source.
        // The log shows only the exception message, never the ciphertext.
        return try {
            ApiKeyCipher.decrypt(encrypted)
        } catch (e: Exception) {
            println("[LLM-KEY-RESOLVER] Decryption failed: ${e.message}")
            null
        }
    }
}
