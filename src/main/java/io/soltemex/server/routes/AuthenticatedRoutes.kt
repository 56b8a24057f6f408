/*
 * Registers Ktor route groups that need authentication: template file routes, inlet management
 * with an owner-checked sender-mapping delete, credential vault and credential probe endpoints,
 * and deletion of a user's personal LLM configuration. Each group opens its own authenticate
 * block, so which providers can admit a request depends on the group. The inline handlers share
 * one flow: take the UserPrincipal, fetch stores from ServiceRegistry and answer 503 if one is
 * null, check path parameters and answer 400, then act. Every rejection responds and returns at
 * once, so the order of checks decides which error a client sees.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.governor.telegram.TelegramBotProbe
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.InletActionResponse
import io.soltemex.server.dto.platform.TelegramProbeResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Authenticated Routes Module
 *
 * 범용 인증 필요 라우트 등록
 */
object AuthenticatedRoutes {

    /**
     * 인증 필요 라우트 등록
     *
     * auth-jwt 또는 auth-apikey 중 하나만 성공하면 통과 (FirstSuccessful)
     */
    fun registerAuthRoutes(route: Route) {
        // Both providers are named here, so a request passes with either a valid JWT or a valid
        // API key; FirstSuccessful stops at the first provider that accepts it.
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            // 파일/템플릿 라우트
            // - / (루트)                            → POST (업로드) (GET 목록은 TemplateRoutes)
            // - /{visibility}/{plugin}/{name}/file  → GET (파일 다운로드)
            // - /{visibility}/{plugin}/{name}       → GET (템플릿 조회) / DELETE (템플릿 삭제)
            post { handleTemplateUpload() }
            get("/{visibility}/{plugin}/{name}/file") { downloadTemplate() }
            get("/{visibility}/{plugin}/{name}") { findTemplateHandler() }
            delete("/{visibility}/{plugin}/{name}") { deleteTemplateHandler() }
        }
    }

    /**
     * AuthenticatedRoutes — inlet 관리 경로
     *
     * 모든 핸들러는 `authenticate("auth-jwt")` 블록 안에서 JWT 인증 후 실행된다.
     */
    fun Route.configureInlets() {
        // JWT 전용 인증 블록
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            // GET 목록 조회
            get { ListUserInletsHandler().create(this, it) }

            // POST 생성
            post { CreateUserInletHandler().create(this, it) }

            // PUT 수정
            put("/{id}") { UpdateInletHandler.create(this, it) }

            // DELETE 삭제
            delete("/{id}") { handleInletById(it) }

            // GET sender-mappings — served by inletSenderMappingsRoutes() in AuthRoutes

            // POST sender-mappings
            route("/{id}") { inletSenderMappingRoutes() }

            // DELETE sender-mappings/{senderId}
            // inlet 소유자(createdByUserId)만 삭제 허용
            delete("/{id}/sender-mappings/{senderId}") {
                // userId comes from the principal rather than the request, so the caller cannot
                // pick whose inlet is checked; toLong throws on a non-numeric id instead of
                // answering 400.
                val principal = call.principal<UserPrincipal>()!!
                val userId = principal.userId.toLong()
                // The store checks come before the parameter checks, so an unavailable store
                // yields 503 even when the path parameters are also bad.
                val mappingStore = ServiceRegistry.inletSenderMappingStore
                    ?: run {
                        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletSenderMappingStore not available")))
                        return@delete
                    }
                val inletStore = ServiceRegistry.inletStore
                    ?: run {
                        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
                        return@delete
                    }
                // A non-numeric id such as "abc" makes toLongOrNull return null and leads to 400
                // before any store lookup.
                val inletId = call.parameters["id"]?.toLongOrNull()
                    ?: run {
                        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
                        return@delete
                    }
                // senderId is used as a raw string with no format check; only its absence is
                // rejected.
                val senderId = call.parameters["senderId"]
                    ?: run {
                        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid senderId")))
                        return@delete
                    }
                // 소유권 검증: inlet 소유자만 sender mapping 삭제 허용
                val inlet = inletStore.findById(inletId)
                // A missing inlet makes the left side null, which never equals a Long, so an
                // unknown inlet gets 403 rather than 404; for example, user 7 deleting from inlet
                // 42 owned by user 9 is also refused.
                if (inlet?.createdByUserId != userId) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Not your inlet")))
                    return@delete
                }
                // The boolean result separates a mapping that existed from one that did not, which
                // decides between the success body and 404.
                val deleted = mappingStore.delete(inletId, senderId)
                if (deleted) {
                    call.respond(ApiResponse.success(InletActionResponse("Sender mapping deleted")))
                } else {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("NOT_FOUND", "Sender mapping not found")))
                }
            }
        }
    }

    /**
     * 인증 필요 경로 — route group registration
     *
     * Registers the credential and probe routes under the authenticate("auth-jwt") block.
     */
    fun Route.authenticateRoutes() {
        // Only auth-jwt is listed, so API-key callers cannot reach the credential and probe
        // routes.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            // Credential Vault
            post { createCredential(call) }
            get { CredentialListHandler().create(this, it) }
            get("/{id}") { CredentialGetRoute().create(this, it) }
            delete("/{id}") { CredentialDeleteRoute().create(this, it) }

            // API Backend Discovery
            route("/api-backends") { apiBackendDiscoveryRoute() }

            // Login Test
            post("/test-backend") { loginTestHandler() }

            // Credential Probes
            post("/probe/slack") { probeHandler() }
            post("/probe/discord") { handleBotProbe(call) }
            post("/probe/telegram") {
                // The body is read as text and parsed by hand; a body that is not a JSON object
                // makes these calls throw rather than reach the 400 branch.
                val body = call.receiveText()
                val botToken = Json.parseToJsonElement(body).jsonObject["botToken"]
                    ?.jsonPrimitive?.contentOrNull?.trim()
                // The value is trimmed first, so a token of only spaces counts as blank and gets
                // MISSING_BOT_TOKEN.
                if (botToken.isNullOrBlank()) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiResponse.error<Unit>(ApiError("MISSING_BOT_TOKEN", "botToken is required"))
                    )
                    return@post
                }
                // Expected token format: <bot_id>:<token>
                if (!Regex("^\\d+:[\\w\\-_]+$").matches(botToken)) {
                    // A badly formed token is answered with 200 and success=false in the payload,
                    // not with an HTTP error, and TelegramBotProbe is not called. "123456:ABC-DEF"
                    // passes the pattern, while "abc:xyz" fails because the part before the colon
                    // must be digits.
                    call.respond(
                        HttpStatusCode.OK,
                        ApiResponse.success(
                            TelegramProbeResponse(
                                false,
                                error = "Telegram Bot Token 형식이 잘못되었습니다. '<bot_id>:<token>' 형식이어야 합니다 (예: 123456:ABC-DEF...)."
                            )
                        )
                    )
                    return@post
                }
                // Only tokens that passed both checks reach the probe, so each network call has a
                // non-blank, well-formed token.
                val result = TelegramBotProbe.probe(botToken)
                // Bot details are filled only when the probe succeeded; the chat list and error
                // are copied from the result in either case.
                call.respond(
                    ApiResponse.success(
                        TelegramProbeResponse(
                            result.success,
                            if (result.success) TelegramBotInfo(result.botId, result.botUsername, result.botName) else null,
                            result.chats.map { TelegramChatInfo(it.chatId, it.title, it.type) },
                            result.error
                        )
                    )
                )
            }
            // Each remaining probe hands the call to its own handler, so request parsing and
            // validation for these providers happen outside this file.
            post("/probe/kakaowork") { handleKakaoWorkProbe() }
            post("/probe/teams") { handleTeamsProbe() }
            post("/probe/notion") { ApiKeyOrTokenBodyHandler().invokeWithContext(this, it) }
            post("/probe/linear") { ApiKeyBodyHandler().invokeWithContext(this, it) }
            post("/probe/atlassian") { ProbeCredentialsHandler().handle(this, it) }
            post("/probe/webhook") { ProbeUrlHandler().handle(this, it) }
            post("/probe/smtp") { SmtpProbeHandler().create(this, it) }
        }
    }

    /**
     * Authenticated-only Routes
     *
     * JWT 또는 API Key 인증 필수 엔드포인트.
     * LLM Config 등 개인 설정 관련.
     */
    fun Route.configure() {
        // Both JWT and API-key callers may delete their own LLM configuration.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            /**
             * Delete the personal LLM configuration of the authenticated user.
             */
            delete {
                val principal = call.principal<UserPrincipal>()!!
                // A missing platform store is checked before the user id, so an uninitialized
                // store yields 503 whatever the principal holds.
                val store = ServiceRegistry.platformStore
                if (store == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error<Unit>(
                        ApiError(code = "PLATFORM_UNAVAILABLE", message = "Platform store not initialized")
                    ))
                    return@delete
                }

                // Unlike the inlet handler, a non-numeric id here leads to a 400 INVALID_USER
                // response instead of an exception.
                val userId = principal.userId.toLongOrNull()
                if (userId == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                        ApiError(code = "INVALID_USER", message = "User ID not numeric")
                    ))
                    return@delete
                }

                // Read the active provider before deleting, so its provider key is removed first
                val existingBefore = store.findUserLlmConfig(userId)
                // The provider name must be read before the config row is removed, because
                // afterwards the provider key could no longer be found.
                val existingProvider = existingBefore?.llmProvider

                // With no config, or a config whose provider is blank, no provider key is removed
                // and only the config delete runs.
                if (!existingProvider.isNullOrBlank()) {
                    store.deleteUserProviderKey(userId, existingProvider)
                }

                // This runs even when no config existed, so the request does not fail for a user
                // who has nothing saved.
                store.deleteUserLlmConfig(userId)

                // The log takes the provider from the snapshot read earlier, so it shows null when
                // no config was found.
                println("[LLM-CONFIG] userId=$userId personal config deleted (provider=${existingBefore?.llmProvider})")
                // deleted is always true here, whether or not a config existed before the call.
                call.respond(ApiResponse.success(mapOf("deleted" to true)))
            }
        }
    }
}
