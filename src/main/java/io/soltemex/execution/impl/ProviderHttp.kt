/*
 * Shared JSON-over-HTTP transport for the LLM providers. postJson builds a POST with a JSON
 * content type plus caller headers and sends it through send on the IO dispatcher. It then passes
 * the response to checkStatus, and only a 2xx body is parsed back into a JsonObject. Transport
 * errors, non-2xx statuses and unparseable bodies all surface as LlmProviderException with a
 * category and a string code, so callers handle one exception type. getOrNull is the lenient
 * lookup path and turns any failure or non-200 status into null. Both paths share one client,
 * whose connect timeout is separate from each request's own timeout.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration

/**
 * HTTP 기반 LLM provider (OpenAI / Anthropic / Ollama) 공통 전송 + 에러 매핑.
 *
 * GeminiProvider 와 같은 코드 체계: 429 → RATE_LIMIT, 503 → SERVICE_UNAVAILABLE (CascadeLlmProvider 의
 * fallback 코드), 401/403 → UNAUTHORIZED, 404 → MODEL_NOT_FOUND.
 */
internal object ProviderHttp {

    /**
     * One client serves every request; its 10-second limit covers only opening the connection,
     * while the per-request timeoutMs bounds the whole exchange.
     */
    val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** JSON POST. 전송 실패는 LlmProviderException, HTTP 에러는 [checkStatus] 로 던진다. */
    suspend fun postJson(
        label: String,
        url: String,
        headers: Map<String, String>,
        body: JsonObject,
        timeoutMs: Long
    ): JsonObject {
        val builder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(timeoutMs))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        // header() adds a value rather than replacing one, so a Content-Type passed in headers is
        // sent alongside the default one.
        headers.forEach { (k, v) -> builder.header(k, v) }
        val response = send(label, builder.build(), timeoutMs)
        // The status is checked before parsing, so an error body that may not be JSON is reported
        // with its HTTP code instead of as INVALID_RESPONSE.
        checkStatus(label, response)
        return try {
            // A body that parses but is a JSON array or primitive also lands here, because
            // jsonObject throws, and is reported as INVALID_RESPONSE.
            Json.parseToJsonElement(response.body()).jsonObject
        } catch (e: Exception) {
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "INVALID_RESPONSE",
                "Failed to parse $label response: ${e.message}")
        }
    }

    /** GET, 실패 시 null (모델 목록 / 가용성 조회용). */
    fun getOrNull(url: String, headers: Map<String, String> = emptyMap(), timeoutMs: Long = 5_000): JsonObject? = try {
        val builder = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofMillis(timeoutMs)).GET()
        headers.forEach { (k, v) -> builder.header(k, v) }
        val resp = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        // Only exactly 200 counts; a 201 or 204 returns null, as does any exception from URI
        // parsing, sending or JSON parsing.
        if (resp.statusCode() == 200) Json.parseToJsonElement(resp.body()).jsonObject else null
    } catch (_: Exception) {
        null
    }

    private suspend fun send(label: String, request: HttpRequest, timeoutMs: Long): HttpResponse<String> = try {
        // client.send blocks the thread, so it runs on Dispatchers.IO to keep the caller's
        // dispatcher free.
        withContext(Dispatchers.IO) { client.send(request, HttpResponse.BodyHandlers.ofString()) }
    } catch (e: HttpTimeoutException) {
        // HttpConnectTimeoutException is a subtype of HttpTimeoutException, so a connect that
        // exceeds the client's 10 seconds is reported as TIMEOUT with timeoutMs in the message,
        // not as CONNECTION_FAILED.
        throw LlmProviderException(ErrorCategory.TIMEOUT, "REQUEST_TIMEOUT", "$label request timed out after ${timeoutMs}ms")
    } catch (e: ConnectException) {
        throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CONNECTION_FAILED", "Failed to connect to $label: ${e.message}")
    } catch (e: Exception) {
        throw LlmProviderException(ErrorCategory.IO_ERROR, "REQUEST_FAILED", "$label request failed: ${e.message}")
    }

    private fun checkStatus(label: String, response: HttpResponse<String>) {
        val status = response.statusCode()
        // Any 2xx returns normally; every other status ends in the throw below, so this method
        // never returns for a failed status.
        if (status in 200..299) return
        val body = response.body() ?: ""
        // error.message (OpenAI / Anthropic) 또는 error 문자열 (Ollama), 아니면 body 앞 200자
        val message = try {
            // With {"error":{"message":"bad key"}} the nested message is used; with {"error":"no
            // model"} the string itself. If error is an object without message, jsonPrimitive
            // throws and the catch falls back to the first 200 body characters, as it also does
            // when the key is missing.
            val error = Json.parseToJsonElement(body).jsonObject["error"]
            (error as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull
                ?: error?.jsonPrimitive?.contentOrNull ?: body.take(200)
        } catch (_: Exception) {
            body.take(200)
        }
        // Category and code are chosen independently: 429, 503 and 529 keep the generic
        // EXTERNAL_SERVICE_ERROR category, so only the code tells them apart. For example, 502
        // gives EXTERNAL_SERVICE_ERROR with code API_ERROR_502.
        val category = when (status) {
            400 -> ErrorCategory.CONTRACT_VIOLATION
            401, 403 -> ErrorCategory.PERMISSION_DENIED
            404 -> ErrorCategory.RESOURCE_NOT_FOUND
            else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
        }
        val code = when (status) {
            400 -> "INVALID_REQUEST"
            401, 403 -> "UNAUTHORIZED"
            404 -> "MODEL_NOT_FOUND"
            429 -> "RATE_LIMIT"
            503, 529 -> "SERVICE_UNAVAILABLE"
            else -> "API_ERROR_$status"
        }
        throw LlmProviderException(category, code, "$label API error (HTTP $status): $message")
    }
}
