package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.governor.telegram.TelegramBotProbe
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 인증 필요 경로 — route group registration
 *
 * Registers the credential and probe routes under the authenticate("auth-jwt") block.
 */
object AuthenticatedRoutes {

    fun Route.authenticateRoutes() {
        // All routes below require the "auth-jwt" provider.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            // Credential Vault
            post { CredentialCreateHandler().run { execute() } }
            get { CredentialListHandler().run { execute() } }
            get("/{id}") { CredentialGetRoute().run { execute() } }
            delete("/{id}") { CredentialDeleteRoute().run { execute() } }

            // API Backend Discovery
            get("/api-backends") { ApiBackendDiscoveryRoute().run { execute() } }

            // Login Test
            post("/test-backend") { LoginTestHandler().run { execute() } }

            // Credential Probes
            post("/probe/slack") { SlackProbeHandler().run { execute() } }
            post("/probe/discord") { BotProbeHandler().run { execute() } }
            post("/probe/telegram") {
                val body = call.receiveText()
                // The body must be a JSON object; unparsable text, a non-object body or a
                // non-primitive botToken throws here before any check below.
                val botToken = Json.parseToJsonElement(body).jsonObject["botToken"]
                    ?.jsonPrimitive?.contentOrNull?.trim()
                // The value is trimmed first, so whitespace-only tokens count as missing.
                if (botToken.isNullOrBlank()) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiResponse.error<Unit>(ApiError("MISSING_BOT_TOKEN", "botToken is required"))
                    )
                    // Ends the handler so a second respond is never attempted.
                    return@post
                }
                // Expected token format: <bot_id>:<token>
                if (!Regex("^\\d+:[\\w\\-_]+$").matches(botToken)) {
                    // A malformed token still gets 200 with a success wrapper and success=false,
                    // so clients read it like a failed probe, while a missing token is a 400.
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
                // Only reached when the token matched the digits-colon-word pattern.
                val result = TelegramBotProbe.probe(botToken)
                // Bot info is filled only on success; chats and error are passed through either
                // way.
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
            post("/probe/kakaowork") { KakaoWorkProbeHandler().run { execute() } }
            post("/probe/teams") { TeamsProbeHandler().run { execute() } }
            post("/probe/notion") { ApiKeyOrTokenBodyHandler().run { execute() } }
            post("/probe/linear") { ApiKeyBodyHandler().run { execute() } }
            post("/probe/atlassian") { ProbeCredentialsHandler().run { execute() } }
            post("/probe/webhook") { ProbeUrlHandler().run { execute() } }
            post("/probe/smtp") { SmtpProbeHandler().run { execute() } }
        }
    }
}
