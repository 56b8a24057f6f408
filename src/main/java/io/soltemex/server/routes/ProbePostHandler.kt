/*
 * Reads a ProbeRequest body, joins baseUrl and path into one URI (a malformed result makes URI
 * throw before any probe runs), runs ApiProbe.probe on the IO dispatcher and answers with its
 * result in a success ApiResponse.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.ProbeRequest
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineInterceptor
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

/** POST - 대상 API probe 실행 (인증 필요) */
internal val ProbePostHandler: PipelineInterceptor<Unit, ApplicationCall> = {
    val request = call.receive<ProbeRequest>()
    // 카탈로그 항목의 baseUrl + path 가 대상 URL, 메서드는 request.method
    val baseUri = URI(request.baseUrl + request.path)
    val probeResponse = withContext(Dispatchers.IO) {
        // The method is upper-cased first, so "get" and "GET" reach the probe identically.
        ApiProbe.probe(baseUri, request.method.uppercase(), request)
    }
    call.respond(ApiResponse.success(probeResponse))
}
