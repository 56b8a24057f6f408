/*
 * Forwards every request under /cloud/ to a cloud API whose base URL comes from an environment
 * variable, passing on the method, the raw query string, the headers and, for POST, PUT and PATCH,
 * the text body. The route handler rejects dot segments and percent-encodes each path segment. It
 * then runs the blocking forward call on the IO dispatcher. forward opens an HttpURLConnection,
 * buffers the reply up to a size cap and gathers its headers into a ProxyResponse. The handler
 * copies most of those headers back and replies with the upstream status and bytes, and any
 * exception becomes a 502 JSON error.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

object CloudProxyRoutes {
private val logger = LoggerFactory.getLogger("io.soltemex.server.routes.CloudProxyRoutes")
private val baseUrl = System.getenv("SOLTEMEX_CLOUD_API_URL") ?: "https://www.cloudservice.example/api"
private const val timeoutMillis = 30000
/**
 * 2 * 1024 * 1024 is 2,097,152 bytes; it is a Long so it compares directly with the running Long
 * total in forward.
 */
private const val maxResponseBytes = 2 * 1024 * 1024L

fun Route.registerRoutes() {
    route("/cloud/{path...}") {
        handle {
            val pathSegments = call.parameters.getAll("path") ?: emptyList()
            // Rejecting "." and ".." keeps dot segments out of the forwarded path, where they
            // could resolve above baseUrl.
            if (pathSegments.any { it == "." || it == ".." }) {
                val errorJson = """{"success":false,"error":{"code":"CLOUD_PROXY_INVALID_PATH","message":"Invalid path"}}"""
                call.respondText(errorJson, ContentType.Application.Json, HttpStatusCode.BadRequest)
                return@handle
            }
            val subPath = pathSegments.joinToString("/") { encodePathSegment(it) }
            val targetUrl = "$baseUrl/$subPath"
            val method = call.request.httpMethod.value.uppercase()
            val queryString = call.request.queryString()
            // The query string is appended exactly as received, without re-encoding.
            val finalUrl = if (queryString.isNotBlank()) "$targetUrl?$queryString" else targetUrl

            try {
                // Other methods never read the request body, so forward gets null and sends none.
                val body = if (method in setOf("POST", "PUT", "PATCH")) {
                    call.receiveText()
                } else null

                // forward does blocking socket I/O, so it runs on the IO dispatcher and not on the
                // request thread.
                val proxyResponse = withContext(Dispatchers.IO) {
                    forward(finalUrl, method, body, call.request.headers)
                }

                // respondBytes sets its own Content-Length and Content-Type from its arguments, so
                // the upstream framing and type headers are skipped here.
                proxyResponse.headers.forEach { (name, value) ->
                    if (!name.equals("Transfer-Encoding", ignoreCase = true) &&
                        !name.equals("Content-Length", ignoreCase = true) &&
                        !name.equals("Content-Type", ignoreCase = true) &&
                        !name.equals("Connection", ignoreCase = true)
                    ) {
                        call.response.header(name, value)
                    }
                }

                // If upstream sends no Content-Type, the reply is labelled JSON.
                val contentType = proxyResponse.contentType?.let { ContentType.parse(it) }
                    ?: ContentType.Application.Json
                call.respondBytes(proxyResponse.body, contentType, HttpStatusCode.fromValue(proxyResponse.status))
            } catch (e: Exception) {
                logger.error("[CLOUD-PROXY] {} {} failed: {}", method, finalUrl, e.message)
                // Double quotes become single quotes so the message stays inside the JSON string;
                // a null message is rendered as the text null.
                val errorJson = """{"success":false,"error":{"code":"CLOUD_PROXY_FAILED","message":"${e.message?.replace("\"", "'")}"}}"""
                call.respondText(errorJson, ContentType.Application.Json, HttpStatusCode.BadGateway)
            }
        }
    }
}

/**
 * URLEncoder turns a space into "+" and a literal "+" into "%2B", so the replace only affects
 * spaces: "my file" becomes "my%20file".
 */
private fun encodePathSegment(segment: String): String =
    URLEncoder.encode(segment, Charsets.UTF_8).replace("+", "%20")

private fun forward(
    targetUrl: String,
    method: String,
    body: String?,
    headers: Headers
): ProxyResponse {
    val connection = (URI(targetUrl).toURL().openConnection() as HttpURLConnection)
    try {
        // PATCH is sent as POST with a method override header
        connection.requestMethod = if (method == "PATCH") "POST" else method
        if (method == "PATCH") {
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        }
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        // Redirect responses are passed back to the client as they are, not followed.
        connection.instanceFollowRedirects = false
        connection.doInput = true

        // Host must match the target, and the connection sets its own length and transfer framing.
        val blocked = setOf(
            "host", "connection", "transfer-encoding", "content-length"
        )
        headers.forEach { name, values ->
            if (name.lowercase() !in blocked) {
                values.forEach { value ->
                    connection.addRequestProperty(name, value)
                }
            }
        }

        if (body != null && method in setOf("POST", "PUT", "PATCH")) {
            connection.doOutput = true
            connection.outputStream.use { out ->
                out.write(body.toByteArray(Charsets.UTF_8))
            }
        }

        // Reading responseCode sends the request, so it must come after the body is written.
        val status = connection.responseCode
        val inputStream = if (status >= 400) {
            // errorStream may be null when the error has no body; the ?. below then yields an
            // empty array.
            connection.errorStream
        } else {
            connection.inputStream
        }

        // Rejects a response body larger than maxResponseBytes
        val bodyBytes = ByteArrayOutputStream().use { out ->
            inputStream?.use { stream ->
                val buffer = ByteArray(8192)
                var total = 0L
                var read: Int
                while (stream.read(buffer).also { read = it } != -1) {
                    total += read
                    // A reply of 2,097,153 bytes throws an IllegalStateException here, which the
                    // handler turns into a 502.
                    if (total > maxResponseBytes) error("Upstream response exceeds $maxResponseBytes bytes")
                    out.write(buffer, 0, read)
                }
            }
            out.toByteArray()
        }

        // Index 0 may carry the status line with a null key
        val responseHeaders = buildMap<String, String> {
            var index = 0
            while (true) {
                val key = connection.getHeaderFieldKey(index)
                // The loop stops at the first index with no value; a repeated header name keeps
                // the last value read.
                val value = connection.getHeaderField(index) ?: break
                if (key != null) {
                    put(key, value)
                }
                index += 1
            }
        }

        return ProxyResponse(
            status = status,
            headers = responseHeaders,
            body = bodyBytes,
            contentType = connection.contentType
        )
    } finally {
        // This runs after the body is fully buffered, so the returned bytes do not depend on the
        // connection.
        connection.disconnect()
    }
}
}
