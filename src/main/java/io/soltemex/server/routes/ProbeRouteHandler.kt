/*
 * Handles an API probe request by checking the community usage gate, parsing the body into a
 * ProbeRequest, validating the HTTP method and URL, and then running ApiProbe.probe on the IO
 * dispatcher. A failing check sends its own error response and returns, so later steps never run.
 * Failures raised while probing are mapped to 502 Bad Gateway with distinct error codes.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.ProbeRequest
import io.soltemex.server.dto.platform.ProbeResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import kotlin.reflect.typeOf

/**
 * API Probe 라우트 핸들러
 */
class ProbeRouteHandler {

    /**
     * The steps run in a fixed order, and the normalized method and parsed URI from earlier steps
     * are what reach the probe.
     */
    suspend fun runProbe(ctx: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = ctx.call

        // 0. 사용 제한 검사
        val gate = CommunityLimits.checkApiProbeAccess()
        // A denied gate replies 402 with the gate's own code and message before the request body
        // is read.
        if (!gate.allowed) {
            call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error<ProbeResponse>(
                ApiError(gate.code, gate.message)
            ))
            return
        }

        // 1. 요청 파싱
        val body = try {
            // A null body is turned into an exception so that it gets the same INVALID_REQUEST
            // reply as malformed content.
            call.receiveNullable<ProbeRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<ProbeRequest>())
        } catch (e: Exception) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<ProbeResponse>(
                ApiError("INVALID_REQUEST", "Invalid request body: ${e.message}")
            ))
            return
        }

        // Uppercasing first lets "get" match "GET" in ApiProbe.HTTP_METHODS, while the error
        // message echoes the spelling the caller sent.
        val method = body.method.uppercase()
        if (method !in ApiProbe.HTTP_METHODS) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<ProbeResponse>(
                ApiError("INVALID_METHOD", "Unsupported HTTP method: ${body.method}. Allowed: ${ApiProbe.HTTP_METHODS.joinToString()}")
            ))
            return
        }

        // 2. URL 유효성 검사
        val url = try {
            val uri = URI(body.url)
            require(uri.scheme == "http" || uri.scheme == "https") { "Only http/https allowed" }
            uri
        } catch (e: Exception) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<ProbeResponse>(
                ApiError("INVALID_URL", "Invalid URL: ${body.url} (${e.message})")
            ))
            return
        }

        // 3. 프로브 실행
        try {
            // Dispatchers.IO keeps any blocking work inside the probe off the caller's dispatcher.
            val result = withContext(Dispatchers.IO) {
                ApiProbe.probe(url, method, body)
            }
            call.respond(ApiResponse.success(result))

        } catch (e: java.net.SocketTimeoutException) {
            // The specific java.net exceptions are caught before the general Exception so each
            // gets its own code, and the timeout message reports the caller's requested
            // body.timeout.
            call.respond(HttpStatusCode.BadGateway, ApiResponse.error<ProbeResponse>(
                ApiError("PROBE_TIMEOUT", "Request timed out after ${body.timeout}ms: ${body.url}")
            ))
        } catch (e: java.net.UnknownHostException) {
            call.respond(HttpStatusCode.BadGateway, ApiResponse.error<ProbeResponse>(
                ApiError("PROBE_DNS_FAILED", "DNS resolution failed: ${body.url}")
            ))
        } catch (e: java.net.ConnectException) {
            call.respond(HttpStatusCode.BadGateway, ApiResponse.error<ProbeResponse>(
                ApiError("PROBE_CONNECTION_REFUSED", "Connection refused: ${body.url}")
            ))
        } catch (e: Exception) {
            // Any other exception, including one thrown by ApiProbe itself, becomes PROBE_FAILED
            // tagged with the exception's class name.
            call.respond(HttpStatusCode.BadGateway, ApiResponse.error<ProbeResponse>(
                ApiError("PROBE_FAILED", "Request failed: ${e::class.simpleName} - ${e.message}")
            ))
        }
    }

}
