/*
 * Validates three credential strings from the JSON body, hands them to the notifier's account
 * probe and copies its ok, display and error into a success envelope; a body that is not a JSON
 * object throws out of handle instead of yielding 400.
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
 * Credentials reachability probe handler.
 *
 * Reads `baseUrl`, `email` and `apiToken` from the JSON request body
 * (each trimmed) and runs [io.soltemex.governor.ChatNotifier.probeJiraAccount]
 * with them. Responds 400 `MISSING_FIELDS` when any of them is missing
 * or blank.
 */
internal class ProbeCredentialsHandler {
    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>, testOnly: Unit) {
        val call = ctx.call
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
        // A JSON null gives null here, and whitespace-only input like "  " trims to "", so both
        // fail the check below.
        val baseUrl = body["baseUrl"]?.jsonPrimitive?.contentOrNull?.trim()
        val email = body["email"]?.jsonPrimitive?.contentOrNull?.trim()
        val apiToken = body["apiToken"]?.jsonPrimitive?.contentOrNull?.trim()
        // Passing this check smart-casts all three values to non-null String for the probe call.
        if (baseUrl.isNullOrBlank() || email.isNullOrBlank() || apiToken.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<Unit>(
                ApiError("MISSING_FIELDS", "baseUrl + email + apiToken required")
            ))
            return
        }
        val probe = ChatNotifier.probeJiraAccount(baseUrl, email, apiToken)
        // Sent with Ktor's default 200 even when probe.ok is false; a failed probe is reported
        // only in the body.
        call.respond(ApiResponse.success(GenericProbeResponse(
            ok = probe.ok,
            display = probe.display,
            error = probe.error
        )))
    }
}
