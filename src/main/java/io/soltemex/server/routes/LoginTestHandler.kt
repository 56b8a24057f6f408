/*
 * Reads a JSON body holding a base URL, an optional auth path and credentials, then posts the
 * credentials as JSON to that backend and reports the outcome. Missing fields get a 400 error.
 * Every other outcome, including a backend rejection or a network exception, is sent through
 * ApiResponse.success with a BackendTestResult whose flag tells success from failure. Messages are
 * Korean when Accept-Language starts with "ko", otherwise English.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Tries a login against an external backend with the given credentials
 * and reports whether it succeeded.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.loginTestHandler() {
    val body = call.receiveText()
    // A body that is not a JSON object throws here, outside the try block, so it never becomes a
    // BackendTestResult.
    val parsed = Json.parseToJsonElement(body).jsonObject

    val baseUrl = parsed["baseUrl"]?.jsonPrimitive?.contentOrNull?.trim()
    // Only a missing or JSON-null field gets the default path; an empty string stays empty and the
    // URL is just the base.
    val authEndpoint = parsed["authEndpoint"]?.jsonPrimitive?.contentOrNull?.trim() ?: "/api/auth/login"
    val username = parsed["username"]?.jsonPrimitive?.contentOrNull?.trim()
    val password = parsed["password"]?.jsonPrimitive?.contentOrNull?.trim()

    if (baseUrl.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) {
        val isKo = call.request.headers["Accept-Language"]?.startsWith("ko") == true
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error(ApiError("MISSING_FIELDS", if (isKo) "baseUrl, username, password 필수" else "baseUrl, username, password required")),
        )
        return
    }

    val cleanBase = baseUrl.trimEnd('/').removeSuffix("/api")
    // The endpoint is appended as given, so it needs its own leading slash.
    val url = "$cleanBase$authEndpoint"

    val result = try {
        val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
        val loginBody = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(loginBody))
            .timeout(Duration.ofSeconds(10))
            .build()

        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        val isKo = call.request.headers["Accept-Language"]?.startsWith("ko") == true
        // Any 2xx status counts as success; a 401 gives "Login failed (401)".
        if (response.statusCode() in 200..299) {
            BackendTestResult(success = true, message = if (isKo) "로그인 성공" else "Login successful")
        } else {
            BackendTestResult(success = false, message = if (isKo) "로그인 실패 (${response.statusCode()}) — ID/Password를 확인하세요" else "Login failed (${response.statusCode()}) — Check ID/Password")
        }
    } catch (e: Exception) {
        val isKo = call.request.headers["Accept-Language"]?.startsWith("ko") == true
        BackendTestResult(success = false, message = if (isKo) "연결 실패: ${e.message}" else "Connection failed: ${e.message}")
    }

    call.respond(ApiResponse.success(result))
}
