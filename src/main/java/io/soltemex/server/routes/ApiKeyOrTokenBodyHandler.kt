/*
 * Decodes the JSON body in the request's charset and looks for a key under `apiKey`, falling back
 * to `token`. A missing or blank key gets a 400 with a MISSING_TOKEN error. Otherwise
 * ChatNotifier.checkNotionUser probes the key, and its ok, display and error fields are wrapped in
 * a success envelope. Both replies go out through the call's response pipeline.
 */
package io.soltemex.server.routes

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.responseType
import io.ktor.util.InternalAPI
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.GenericProbeResponse
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Reads `apiKey` (or, if absent, `token`) from the JSON body and returns the probe result.
@OptIn(InternalAPI::class)
internal class ApiKeyOrTokenBodyHandler {
    suspend fun invokeWithContext(
        pipelineContext: PipelineContext<Unit, ApplicationCall>,
        subject: Unit,
    ) {
        val call = pipelineContext.context
        // A Content-Type without a charset defaults to UTF-8; a malformed header is turned into a
        // 400 BadRequestException.
        val contentType = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
        }
        val raw = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)
        val bodyText = raw.readRemaining().readText(contentType)
        // Throws on malformed JSON or when the body is not a JSON object, for example an array.
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(bodyText).jsonObject
        // The fallback runs only when apiKey is absent or JSON null. For example, {"apiKey":"
        // ","token":"abc"} yields "" after trimming, not "abc", and is rejected below.
        val key =
            obj["apiKey"]?.jsonPrimitive?.contentOrNull?.trim()
                ?: obj["token"]?.jsonPrimitive?.contentOrNull?.trim()
        if (key.isNullOrBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            val apiError = io.soltemex.server.dto.common.ApiError("MISSING_TOKEN", "apiKey is required")
            val response = ApiResponse.error(apiError)
            // Setting responseType keeps the ApiResponse type argument available to the
            // serializer.
            if (response !is io.ktor.http.content.OutgoingContent && response !is ByteArray) {
                call.response.responseType = typeInfo<ApiResponse<Unit>>()
            }
            call.response.pipeline.execute(call, response)
        } else {
            // The probe result travels in the body with no explicit status, so a rejected key
            // still comes back as a success envelope.
            val check = io.soltemex.governor.ChatNotifier.checkNotionUser(key)
            val apiResponse = GenericProbeResponse(ok = check.ok, display = check.display, error = check.error)
            val response = ApiResponse.success(apiResponse)
            if (response !is io.ktor.http.content.OutgoingContent && response !is ByteArray) {
                call.response.responseType = typeInfo<ApiResponse<GenericProbeResponse>>()
            }
            call.response.pipeline.execute(call, response)
        }
    }
}
