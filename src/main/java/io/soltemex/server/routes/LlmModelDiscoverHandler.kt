/*
 * Discovers the caller's LLM models by resolving an LLM configuration from the platform store,
 * building a provider from it and asking for its model list. An empty or failed listing falls back
 * to the static catalog entries for the same provider.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.ModelInfo
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ModelCatalog

/**
 * GET /platform/me/llm/discover — 호출자에게 해소되는 LLM 서비스의 모델 목록.
 *
 * 해소되는 설정이 없으면 빈 목록. Provider 가 목록을 주지 않으면 카탈로그의 같은 provider 모델로 대신한다.
 */
fun LlmModelDiscoverHandler(): suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
    val principal = call.principal<UserPrincipal>()!!
    val store = ServiceRegistry.platformStore
    if (store == null) {
        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
    } else {
        // A non-numeric user id becomes null instead of an error, so resolution still runs.
        val userId = principal.userId.toLongOrNull()
        val config = LlmKeyResolver.resolveConfig(principal.projectId, userId, store)
        val models: List<ModelInfo> = if (config == null) emptyList() else {
            // Building the provider is inside the try as well, so any exception from either step
            // is logged and treated as an empty list.
            val listed = try {
                LlmKeyResolver.createProvider(config, userId = userId).listModels()
            } catch (e: Exception) {
                println("[LLM-DISCOVER] listModels failed: ${e.message}")
                emptyList()
            }
            // Both an empty listing and a failed one reach this catalog fallback.
            listed.ifEmpty { ModelCatalog.findByProvider(config.provider ?: "") }
        }
        call.respond(ApiResponse.success(models))
    }
}
