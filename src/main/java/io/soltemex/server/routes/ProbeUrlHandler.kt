/*
 * Pulls one URL string from the JSON request body, rejects it if absent, otherwise runs the
 * notifier's HTTP reachability probe and returns its ok, display and error fields inside a success
 * envelope; a non-object body throws from handle rather than producing 400.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.GenericProbeResponse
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

/**
 * URL reachability probe handler.
 *
 * Reads `url` from the JSON request body (trimmed) and runs
 * [io.soltemex.governor.ChatNotifier.probeHttpReachability] on it.
 * Responds 400 `MISSING_URL` when it is missing or blank.
 */
internal class ProbeUrlHandler {
    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>, testOnly: Unit) {
        val call = ctx.call
        // A JSON null yields null, and padded input like " a " is trimmed to "a" before probing.
        val url = Json.parseToJsonElement(call.receiveText()).jsonObject["url"]
            ?.jsonPrimitive?.contentOrNull?.trim()
        if (url.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                ApiError("MISSING_URL", "url is required")
            ))
            // Returning here keeps the handler from sending a second response.
            return
        }
        val probe = ChatNotifier.probeHttpReachability(url)
        // The HTTP status stays 200 even when the probe reports failure.
        call.respond(ApiResponse.success(GenericProbeResponse(
            ok = probe.ok,
            display = probe.display,
            error = probe.error
        )))
    }
}
