/*
 * Wires the LLM endpoints into a Ktor route tree and adds two helpers: a provider-name formatter
 * and a live connection probe. registerLlmRoutes only nests other route configurators under path
 * prefixes. The probe builds a provider from the request, sends one tiny completion and turns the
 * outcome, success or any exception, into an LlmTestResponse.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.server.dto.platform.LlmTestRequest
import io.soltemex.server.dto.platform.LlmTestResponse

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
    // Several blocks repeat the /platform/me/llm prefix, each passing the nested Route to a
    // different configurator; Ktor reuses an existing child for an equal path selector, so all
    // their endpoints sit side by side under that prefix.
    route("/platform/me/llm") {
        with(AuthenticatedRoutes) { configure() }
    }
    route("/platform/me/llm") {
        with(AuthSourceRoutes) { configureAuth() }
    }
    route("/platform/me/llm") {
        with(AuthenticatedRoutes2) { installAuthRoutes() }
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
        // Only ANTHROPIC, in any case, selects the Anthropic provider; a null provider or any
        // other value, including GOOGLE or OLLAMA, falls through to the OpenAI provider with the
        // request's key and base URL.
        val provider = when (request.provider?.uppercase()) {
            "ANTHROPIC" -> {
                val model = request.model ?: "claude-sonnet-4-6"
                AnthropicProvider.fromEnv(model, apiKey = request.apiKey, baseUrl = request.baseUrl)
            }
            else -> {
                val model = request.model ?: "gpt-4o-mini"
                OpenAIProvider.fromEnv(model, apiKey = request.apiKey, baseUrl = request.baseUrl)
            }
        }

        // When the request names no model, the model sent and reported comes from
        // provider.defaultModel, not from the literal fallback above.
        val model = request.model ?: provider.defaultModel
        // Timing starts after the provider is built, so latencyMs covers only the call.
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

        // The reply is cut to 50 characters, so a wordy model cannot bloat the message.
        LlmTestResponse(
            valid = true,
            message = "Connection successful: ${response.content.take(50)}",
            model = model,
            latencyMs = elapsed
        )
    } catch (e: Exception) {
        // Any exception, whether from building the provider or from the call, becomes valid=false
        // with its message; model and latency are not set here.
        LlmTestResponse(
            valid = false,
            message = "Connection failed: ${e.message}"
        )
    }
}
}
