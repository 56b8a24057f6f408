/*
 * Handles a probe that lists the KakaoWork conversations reachable with an app key supplied by the
 * caller. It reads the raw body and takes appKey from the JSON object. It then asks ChatNotifier
 * for the conversations and keeps only the id, type and name of each.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.KakaoWorkProbeResponse
import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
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

suspend fun PipelineContext<Unit, ApplicationCall>.handleKakaoWorkProbe() {
    val call = this.context
    val body = call.receiveText()
    // A missing key, a JSON null or a blank value gives 400 MISSING_APP_KEY. For example, an
    // appKey of three spaces trims to empty and is rejected. A body that is not a JSON object
    // throws instead of responding.
    val appKey = Json.parseToJsonElement(body).jsonObject["appKey"]?.jsonPrimitive?.contentOrNull?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: return call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("MISSING_APP_KEY", "appKey is required")))

    val result = ChatNotifier.listConversations(appKey)
    // The reply is a success envelope even when result.ok is false, so failures show up only in ok
    // and error.
    call.respond(ApiResponse.success(KakaoWorkProbeResponse(
        ok = result.ok,
        conversations = result.conversations.map { KakaoWorkConvInfo(it.id, it.type, it.name) },
        error = result.error
    )))
}
