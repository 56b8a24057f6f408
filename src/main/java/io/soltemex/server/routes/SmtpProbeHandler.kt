/*
 * Serves a POST request that tests an SMTP login. The raw body is parsed as a JSON object, and
 * host, port, user name and password are read with fallbacks. ChatNotifier.probeSmtpLogin then
 * runs the check. A blank or missing host, user or password gets a 400 MISSING_FIELDS response.
 * Otherwise the probe's ok, display and error values are copied into a GenericProbeResponse.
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
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class SmtpProbeHandler {

    suspend fun create(`$this$post`: PipelineContext<Unit, ApplicationCall>, it: Unit) {
        val call = `$this$post`.call
        val req = call.receiveText()

        // A body that is not valid JSON, or not a JSON object, throws here instead of reaching the
        // 400 response below.
        val json = Json.parseToJsonElement(req).jsonObject
        val host = json["host"]?.jsonPrimitive?.contentOrNull?.trim()
        // Port may be sent as a number or as a string; defaults to 587
        val port = (json["port"]?.jsonPrimitive?.intOrNull
            ?: json["port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
            ?: 587)
        // Either "username" or "user" is accepted
        val user = (json["username"]?.jsonPrimitive?.contentOrNull?.trim()
            ?: json["user"]?.jsonPrimitive?.contentOrNull?.trim())
        val password = json["password"]?.jsonPrimitive?.contentOrNull?.trim()

        // Values are trimmed first, so a password of "  " counts as missing. Port needs no check
        // because it always falls back to 587, even for a value like "abc".
        if (host.isNullOrBlank() || user.isNullOrBlank() || password.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("MISSING_FIELDS", "host + user + password required")))
        } else {
            val outcome = ChatNotifier.probeSmtpLogin(host, port, user, password)
            call.respond(
                ApiResponse.success(GenericProbeResponse(ok = outcome.ok, display = outcome.display, error = outcome.error))
            )
        }
    }
}
