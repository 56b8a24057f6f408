package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.server.dto.platform.LlmTestRequest
import io.soltemex.server.dto.platform.LlmTestResponse
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig

/**
 * LLM Routes
 *
 * Registers the system, platform and project LLM routes.
 */
object LlmRoutes {
fun registerLlmRoutes(route: Route) = with(route) {
    // ── System routes ────────────────────────────────────────────
    route("/system") {
        ModelRoutes.configure(this)
    }

    // ── Platform LLM routes ──────────────────────────────────────
    route("/platform/me/llm") {
        LlmConfigRoutes.configure(this)
    }
    route("/platform/me/llm") {
        with(AuthenticatedRoutes) { configure() }
    }
    route("/platform/me/llm") {
        with(AuthSourceRoutes) { configureAuth() }
    }
    route("/platform/me/llm") {
        with(SwitchProviderRoutes) { installAuthRoutes() }
    }
    route("/platform/me/llm") {
        ProviderKeyAuthRoutes(this)
    }
    route("/platform/me/llm") {
        ProviderModelAuthRoutes(this)
    }

    // ── Project routes ──────────────────────────────────────────
    route("/platform/projects/{id}/llm") {
        with(AuthenticatedLlmTestRoutes) { defineAuthenticatedRoutes() }
    }

    // ── Project routes (status) ─────────────────────────────────
    route("/projects/{id}/llm/status") {
        with(AuthenticatedKeyStatusRoutes) { defineAuthenticatedRoutes() }
    }
}

// ── Provider Labels ─────────────────────────────────────────────

/**
 * Human-readable label for a provider ID.
 * OPENAI -> "OpenAI", ANTHROPIC -> "Anthropic", GOOGLE -> "Google Gemini", OLLAMA -> "Ollama", CODEX -> "Codex (ChatGPT)".
 */
fun providerLabel(provider: String?): String = when (provider?.uppercase()) {
    "OPENAI" -> "OpenAI"
    "CODEX" -> "Codex (ChatGPT)"
    "ANTHROPIC" -> "Anthropic"
    "GOOGLE", "GEMINI" -> "Google Gemini"
    "OLLAMA" -> "Ollama"
    "CLAUDE_BRIDGE", "CLAUDE_CODE" -> "Claude Code Bridge"
    else -> provider ?: "Unknown"
}

// ── Connection Test Logic ───────────────────────────────────────

/**
 * Test LLM connection with the given request.
 * Creates a provider instance and sends a minimal test call.
 */
suspend fun testConnection(request: LlmTestRequest): LlmTestResponse {
    return try {
        // 채팅이 쓰는 provider 클래스로 시험한다 (LlmKeyResolver.createProvider)
        val provider = LlmKeyResolver.createProvider(ResolvedLlmConfig(
            source = "TEST", provider = request.provider, baseUrl = request.baseUrl, apiKey = request.apiKey ?: "",
            governorModel = request.model, riskModel = null, embeddingModel = null
        ))

        val model = request.model ?: provider.defaultModel
        val start = System.currentTimeMillis()
        val response = provider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = "Say 'ok' in one word.",
                model = model,
                maxTokens = 10
            )
        )
        val elapsed = System.currentTimeMillis() - start

        LlmTestResponse(
            valid = true,
            message = "Connection successful: ${response.content.take(50)}",
            model = model,
            latencyMs = elapsed
        )
    } catch (e: Exception) {
        LlmTestResponse(
            valid = false,
            message = "Connection failed: ${e.message}"
        )
    }
}
}
