/*
 * Checks a Slack bot token sent in a JSON request body and reports what the token gives access to.
 * A missing or blank token is a client error (400). A token with the wrong prefix, and any token
 * that the auth check in ChatNotifier rejects, both come back as a successful response whose
 * payload has ok=false and an error message.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.SlackProbeResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.governor.ChatNotifier
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun PipelineContext<Unit, ApplicationCall>.probeHandler() {
    val body = call.receiveText()
    // Malformed JSON, a non-object body, or a botToken that is an array or object throws here
    // instead of returning 400. A JSON null becomes null through contentOrNull, and trimming turns
    // "  " into "", which the blank check catches.
    val token = Json.parseToJsonElement(body).jsonObject["botToken"]?.jsonPrimitive?.contentOrNull?.trim()

    if (token.isNullOrBlank()) {
        return call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error(ApiError(code = "MISSING_BOT_TOKEN", message = "botToken is required"))
        )
    }
    // The prefix check runs locally before any remote call and answers 200 with ok=false, so the
    // client reads it as a probe outcome and not as a request error.
    if (!token.startsWith("xoxb-")) {
        return call.respond(
            HttpStatusCode.OK,
            ApiResponse.success(
                SlackProbeResponse(
                    ok = false,
                    error = "Bot Token \uc740 'xoxb-' \ub85c \uc2dc\uc791\ud574\uc57c \ud569\ub2c8\ub2e4. App OAuth & Permissions \uc758 'Bot User OAuth Token' \uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694."
                )
            )
        )
    }

    // The token reaching this point is trimmed, non-blank and starts with "xoxb-".
    val result = ChatNotifier.authTest(token)
    call.respond(
        ApiResponse.success(
            SlackProbeResponse(
                ok = result.ok,
                workspace = if (result.ok) SlackWorkspaceInfo(
                    team = result.team,
                    teamId = result.teamId,
                    url = result.url,
                    botUserId = result.botUserId
                ) else null,
                channels = result.channels.map {
                    SlackChannelInfo(id = it.id, name = it.name, isMember = it.isMember, isPrivate = it.isPrivate)
                },
                error = result.error
            )
        )
    )
}
