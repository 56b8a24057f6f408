/*
 * Installs GET and PUT handlers on the given route for reading and replacing the system-wide LLM
 * settings, and both handlers answer only principals holding the "admin" role. Each handler takes
 * the platform store from ServiceRegistry and answers 503 when it is null. GET returns the stored
 * settings with the encrypted key replaced by a hasApiKey flag, or an empty map when nothing is
 * stored. PUT layers the request over the stored config, encrypts any new key, saves the result,
 * then calls RegistryBootstrap.applySystemLlmConfig and echoes the saved values in the GET shape.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.soltemex.platform.crypto.ApiKeyCipher
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SystemLlmConfigRequest
import io.soltemex.server.dto.platform.SystemLlmConfigResponse

object SystemLlmConfigRouteInstaller {

    fun configure(route: Route) {
        // ── GET ────────────────────────
        route.get {
            // The non-null assertion relies on authentication running before this route; a call
            // without a UserPrincipal throws instead of getting a 403.
            val principal = call.principal<UserPrincipal>()!!
            if ("admin" !in principal.roles) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                    ApiError("FORBIDDEN", "Admin only")
                ))
                return@get
            }

            val platformStore = io.soltemex.server.registry.ServiceRegistry.platformStore
            if (platformStore == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(
                    ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")
                ))
                return@get
            }

            val config = platformStore.getSystemLlmConfig()
            if (config == null) {
                // No stored config still counts as success, with an empty object rather than a
                // 404, so clients must treat missing fields as unset.
                call.respond(ApiResponse.success(mapOf<String, Any>()))
                return@get
            }

            // Only the presence of a key is reported, so the ciphertext never leaves the server.
            call.respond(ApiResponse.success(SystemLlmConfigResponse(
                llmProvider = config.llmProvider,
                llmBaseUrl = config.llmBaseUrl,
                hasApiKey = !config.llmApiKeyEnc.isNullOrBlank(),
                governorModel = config.governorModel,
                generatorModel = config.generatorModel,
                embeddingModel = config.embeddingModel,
                applyToAll = config.applyToAll,
            )))
        }

        // ── PUT ────────────────────────
        route.put {
            val principal = call.principal<UserPrincipal>()!!
            if ("admin" !in principal.roles) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                    ApiError("FORBIDDEN", "Admin only")
                ))
                return@put
            }

            val platformStore = io.soltemex.server.registry.ServiceRegistry.platformStore
            if (platformStore == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(
                    ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")
                ))
                return@put
            }

            val request = call.receive<SystemLlmConfigRequest>()

            // This is read before merging so that fields left out of the request keep their stored
            // values.
            val existing = platformStore.getSystemLlmConfig()

            // API Key 암호화 — 마스터 키 필수
            val encryptedKey = when {
                // A null or blank apiKey falls through to the stored ciphertext, so sending an
                // empty key keeps the old key instead of clearing it.
                !request.apiKey.isNullOrBlank() -> {
                    // This branch returns 400 before anything is saved, so the stored config is
                    // left unchanged.
                    if (!ApiKeyCipher.isAvailable()) {
                        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                            ApiError("ENCRYPTION_UNAVAILABLE",
                                "SOLTEMEX_ENCRYPTION_KEY not set. Cannot store API keys.")
                        ))
                        return@put
                    }
                    ApiKeyCipher.encrypt(request.apiKey)
                }
                else -> existing?.llmApiKeyEnc
            }

            // Each nullable field takes the request value when it is non-null and otherwise the
            // stored one; with a stored governorModel "g" and a request holding only
            // generatorModel "x", the result keeps "g" and sets "x"; applyToAll always comes from
            // the request.
            val config = SystemLlmConfig(
                llmProvider = request.llmProvider ?: existing?.llmProvider,
                llmBaseUrl = request.llmBaseUrl ?: existing?.llmBaseUrl,
                llmApiKeyEnc = encryptedKey,
                governorModel = request.governorModel ?: existing?.governorModel,
                generatorModel = request.generatorModel ?: existing?.generatorModel,
                embeddingModel = request.embeddingModel ?: existing?.embeddingModel,
                applyToAll = request.applyToAll,
            )

            // The config is saved before it is applied, so if applying throws, the new settings
            // are still stored.
            platformStore.saveSystemLlmConfig(config)
            // 저장한 설정으로 서버 LLM·knowledge·governor·scheduler 를 다시 구성한다 (재시작 없이)
            io.soltemex.server.registry.RegistryBootstrap.applySystemLlmConfig()

            // The response is built from the merged config rather than the request, so it shows
            // the values now in effect.
            call.respond(ApiResponse.success(SystemLlmConfigResponse(
                llmProvider = config.llmProvider,
                llmBaseUrl = config.llmBaseUrl,
                hasApiKey = !config.llmApiKeyEnc.isNullOrBlank(),
                governorModel = config.governorModel,
                generatorModel = config.generatorModel,
                embeddingModel = config.embeddingModel,
                applyToAll = config.applyToAll,
            )))
        }
    }
}
