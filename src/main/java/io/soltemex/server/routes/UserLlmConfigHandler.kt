/*
 * Updates a user's LLM settings by layering the request body over the stored config one field at a
 * time. It encrypts any new API key, checks newly named models against the provider, and then
 * saves both the config and a matching per-provider key entry. Every early exit responds with an
 * error and returns before anything is saved, so a rejected request leaves stored data untouched.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.crypto.ApiKeyCipher
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.platform.model.UserProviderKey
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.ConnectedProvider
import io.soltemex.server.dto.platform.UserLlmConfigRequest
import io.soltemex.server.dto.platform.UserLlmConfigResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ModelVerifier
import io.soltemex.server.service.ResolvedLlmConfig

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleUserLlmConfigUpdate() {
    // The non-null assertion throws if no UserPrincipal is attached to the call.
    val principal = call.principal<UserPrincipal>()!!
    val userId = principal.userId
    val store = ServiceRegistry.platformStore ?: run {
        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(
            ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
        return
    }
    // The store keys users by Long, so an id such as "abc" is rejected with 400.
    val numericUserId = userId.toLongOrNull() ?: run {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
            ApiError("INVALID_USER", "User ID not numeric")))
        return
    }

    val body = call.receive<UserLlmConfigRequest>()
    val rawApiKey = body.apiKey?.trim()
    // A key made only of spaces counts as absent, which keeps the stored ciphertext instead of
    // overwriting it.
    val hasKey = !rawApiKey.isNullOrBlank()

    val existing = store.findUserLlmConfig(numericUserId)

    // Without a new key, the existing ciphertext is carried over, so omitting apiKey never clears
    // a stored key.
    val encryptedKey = if (hasKey) {
        // Availability is checked only when a new key is sent, so key-less updates still succeed
        // without encryption.
        if (!ApiKeyCipher.isAvailable()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                ApiError("ENCRYPTION_UNAVAILABLE", "SOLTEMEX_ENCRYPTION_KEY not set. Cannot store API keys.")))
            return
        }
        ApiKeyCipher.encrypt(rawApiKey!!)
    } else {
        existing?.llmApiKeyEnc
    }

    // The governor model is resolved first so that generatorModel can fall back to it. For
    // example, a body with governorModel "m1" and no generator model in the body or the store
    // yields generatorModel "m1".
    val resolvedGovernor = (body.governorModel ?: existing?.governorModel)?.trim()

    // For each field, the body value wins and the stored value is the fallback. Sending null
    // therefore never clears a field. A blank string is not null, so it still replaces the stored
    // value.
    val config = UserLlmConfig(
        userId = numericUserId,
        llmProvider = (body.llmProvider ?: existing?.llmProvider)?.trim(),
        llmBaseUrl = (body.llmBaseUrl ?: existing?.llmBaseUrl)?.trim(),
        llmApiKeyEnc = encryptedKey,
        governorModel = resolvedGovernor,
        generatorModel = (body.generatorModel ?: existing?.generatorModel ?: resolvedGovernor)?.trim(),
        embeddingModel = (body.embeddingModel ?: existing?.embeddingModel)?.trim(),
    )

    // Verify models given explicitly in the body that differ from the stored ones
    val verifyCandidates = listOfNotNull(
        body.governorModel?.takeIf { it.isNotBlank() && it != existing?.governorModel },
        body.generatorModel?.takeIf { it.isNotBlank() && it != existing?.generatorModel },
    ).distinct()
    // Verification is skipped when no provider resolves.
    if (verifyCandidates.isNotEmpty() && config.llmProvider != null) {
        // The API key is decrypted from the merged ciphertext, or left empty if there is none. The
        // generator model is passed as riskModel.
        val tempCfg = ResolvedLlmConfig(
            source = "VERIFY",
            provider = config.llmProvider,
            baseUrl = config.llmBaseUrl,
            apiKey = if (!encryptedKey.isNullOrBlank()) ApiKeyCipher.decrypt(encryptedKey) else "",
            governorModel = config.governorModel,
            riskModel = config.generatorModel,
            embeddingModel = config.embeddingModel,
        )
        for (modelName in verifyCandidates) {
            // If the provider cannot be built for a model, the exception message is returned with
            // a 400.
            val provider = try {
                LlmKeyResolver.createProvider(tempCfg, modelName)
            } catch (e: Exception) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                    ApiError("MODEL_VERIFY_FAILED",
                        "Provider 자체 instantiate 실패 (model='$modelName'): ${e.message}")))
                return
            }
            val result = ModelVerifier.verify(provider, modelName)
            // Only NOT_FOUND and UNAUTHORIZED reject the request. Any other status lets the loop
            // continue, and the first failing model ends the request.
            if (result.status == ModelVerifier.VerifyStatus.NOT_FOUND ||
                result.status == ModelVerifier.VerifyStatus.UNAUTHORIZED) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                    ApiError("MODEL_VERIFY_FAILED", result.message)))
                return
            }
        }
        println("[LLM-CONFIG][VERIFY] userId=$numericUserId models=$verifyCandidates all verified")
    }

    // Saving happens only after every check has passed.
    store.saveUserLlmConfig(config)

    // Keep the per-provider key entry in sync with the saved config
    val providerId = config.llmProvider?.uppercase()
    // The provider is upper-cased, so "ollama" becomes "OLLAMA". OLLAMA gets an entry even without
    // a key, stored with an empty apiKeyEnc. Other providers need a stored key.
    if (!providerId.isNullOrBlank() && (providerId in setOf("OLLAMA") || !config.llmApiKeyEnc.isNullOrBlank())) {
        store.saveUserProviderKey(
            UserProviderKey(
                userId = numericUserId,
                provider = providerId,
                apiKeyEnc = config.llmApiKeyEnc ?: "",
                baseUrl = config.llmBaseUrl,
                governorModel = config.governorModel,
            )
        )
    }

    // This list includes the entry just saved.
    val connected = store.listUserProviderKeys(numericUserId).map {
        ConnectedProvider(provider = it.provider, governorModel = it.governorModel)
    }

    // Only whether a key exists is returned. The ciphertext itself is never sent back.
    call.respond(ApiResponse.success(
        UserLlmConfigResponse(
            llmProvider = config.llmProvider,
            llmBaseUrl = config.llmBaseUrl,
            hasApiKey = !config.llmApiKeyEnc.isNullOrBlank(),
            governorModel = config.governorModel,
            generatorModel = config.generatorModel,
            embeddingModel = config.embeddingModel,
            activeSource = config.activeSource,
            connectedProviders = connected,
        )
    ))
}
