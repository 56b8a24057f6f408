/*
 * Reads a JSON body, takes a trimmed botToken, and either answers 400 or passes the token to
 * ChatNotifier's Discord probe, then maps the probe's guilds and channels into a
 * DiscordProbeResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.soltemex.governor.ChatNotifier
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.DiscordProbeResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * body.botToken 을 받아 Discord Bot Account 토큰을 검증한다.
 */
internal suspend fun handleBotProbe(call: ApplicationCall) {
    val rawBody = call.receiveText()
    // Malformed JSON or a non-object body throws here instead of reaching the 400 branch.
    val body = kotlinx.serialization.json.Json.parseToJsonElement(rawBody).jsonObject
    // A missing key or JSON null gives null; trimming makes a whitespace-only token count as
    // blank.
    val botToken = body["botToken"]?.jsonPrimitive?.contentOrNull?.trim()

    if (botToken.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<Unit>(ApiError("MISSING_BOT_TOKEN", "botToken is required"))
        )
        return
    }

    val probe = ChatNotifier.fetchDiscordAccount(botToken)
    // Bot info is set only when the probe succeeded.
    val botInfo = if (probe.ok) DiscordBotInfo(probe.botUsername, probe.botId) else null
    // Guild and channel lists are mapped whether or not the probe succeeded.
    val guilds = probe.guilds.map { DiscordGuildInfo(it.first, it.second) }
    val channels = probe.channels.map { DiscordChannelInfo(it.id, it.name, it.guildId, it.guildName, it.type) }

    // The envelope is always a success, so a failed probe is reported only through ok and error.
    call.respond(ApiResponse.success(DiscordProbeResponse(
        ok       = probe.ok,
        botInfo  = botInfo,
        guilds   = guilds,
        channels = channels,
        error    = probe.error
    )))
}
