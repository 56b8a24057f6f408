/*
 * Registers a GET handler that reports which LLM sources the calling user can pick from and which
 * one is active. It reads the personal and system configs from the platform store in
 * ServiceRegistry, and the bridge and Codex configs from the meta store. Entries are appended in
 * the fixed order PERSONAL, SYSTEM, BRIDGE, CODEX. The handler answers 503 when the platform store
 * is null and 400 when the user id is not a Long.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.LlmSourceInfo
import io.soltemex.server.dto.platform.LlmSourcesResponse
import io.soltemex.server.registry.ServiceRegistry

fun Route.getLlmSources() {
    get {
        // The !! throws when no UserPrincipal is attached to the call.
        val principal = call.principal<UserPrincipal>()!!
        val store = ServiceRegistry.platformStore
            ?: return@get call.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized"))
            )
        // For example, "42" becomes 42, while "abc" gives null and a 400 response.
        val userId = principal.userId.toLongOrNull()
            ?: return@get call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.error(ApiError("INVALID_USER", "User ID not numeric"))
            )

        val sources = mutableListOf<LlmSourceInfo>()

        // Personal LLM config
        val userLlm = store.findUserLlmConfig(userId)
        if (userLlm != null) {
            val provider = userLlm.llmProvider?.uppercase()
            // A personal entry counts only for a keyless CLI provider or when an encrypted key is
            // stored. For example, provider "openai" with a blank key is skipped, and a null
            // provider is skipped even when a key is present.
            val hasKeyOrCli = provider in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX") ||
                !userLlm.llmApiKeyEnc.isNullOrBlank()
            if (hasKeyOrCli && provider != null) {
                sources.add(
                    LlmSourceInfo(
                        source = "PERSONAL",
                        provider = userLlm.llmProvider,
                        label = LlmRoutes.providerLabel(userLlm.llmProvider),
                        available = true
                    )
                )
            }
        }

        // System LLM config
        val systemLlm = store.getSystemLlmConfig()
        // OLLAMA counts as keyless here but not in the personal check above.
        val cliProviders = setOf("OLLAMA", "CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX")
        val sysProvider = systemLlm?.llmProvider?.uppercase()
        val sysHasKeyOrCli = sysProvider in cliProviders ||
            !systemLlm?.llmApiKeyEnc.isNullOrBlank()
        if (systemLlm != null && sysHasKeyOrCli) {
            val sysLabel = run {
                // Only a header that starts with "ko" picks the Korean label. "ko-KR,en" is
                // Korean, but "en-US,ko" is English.
                val locale = call.request.headers["Accept-Language"]
                if (locale?.startsWith("ko") == true) {
                    "조직 LLM (${LlmRoutes.providerLabel(systemLlm.llmProvider)})"
                } else {
                    "Org LLM (${LlmRoutes.providerLabel(systemLlm.llmProvider)})"
                }
            }
            sources.add(
                LlmSourceInfo(
                    source = "SYSTEM",
                    provider = systemLlm.llmProvider,
                    label = sysLabel,
                    available = true
                )
            )
        }

        // Bridge config
        try {
            // Load errors are swallowed so the other sources are still returned. The entry is
            // listed even when inactive, with available set from bridge.active.
            val bridge = ServiceRegistry.metaStore.loadBridgeConfig()
            if (bridge != null) {
                sources.add(
                    LlmSourceInfo(
                        source = "BRIDGE",
                        provider = "CLAUDE_CODE",
                        label = "Claude Code Bridge",
                        available = bridge.active
                    )
                )
            }
        } catch (_: Exception) {}

        // Codex config
        try {
            // As with the bridge, errors are ignored and availability follows codex.active.
            val codex = ServiceRegistry.metaStore.loadCodexConfig()
            if (codex != null) {
                sources.add(
                    LlmSourceInfo(
                        source = "CODEX",
                        provider = "CODEX",
                        label = "Codex (ChatGPT)",
                        available = codex.active
                    )
                )
            }
        } catch (_: Exception) {}

        // Determine active source
        val sysIsCliMode = systemLlm?.llmProvider?.uppercase() in cliProviders
        val effectiveSystemApply = sysIsCliMode || !systemLlm?.llmApiKeyEnc.isNullOrBlank()
        val activeSource = when {
            // SYSTEM overrides the user's stored choice only when applyToAll is set and the system
            // config is usable. Otherwise the stored value is used, which is null when there is no
            // personal config.
            systemLlm?.applyToAll == true && effectiveSystemApply -> "SYSTEM"
            else -> userLlm?.activeSource
        }

        // systemApplyToAll uses the same condition, so it is true exactly when activeSource was
        // forced to SYSTEM.
        call.respond(
            ApiResponse.success(
                LlmSourcesResponse(
                    sources = sources,
                    activeSource = activeSource,
                    systemApplyToAll = systemLlm?.applyToAll == true && effectiveSystemApply
                )
            )
        )
    }
}
