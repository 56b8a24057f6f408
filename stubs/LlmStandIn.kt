/*
 * STAND-IN — not the real service. A small local replacement for Google's Generative Language
 * API, which cannot be reached from here. It answers exactly the calls that GeminiProvider and
 * GeminiEmbedding make, in the JSON shapes they parse, and computes every answer from the request:
 *
 * - POST {base}/v1beta/models/{model}:generateContent — a text that says what it was asked (the
 *   last user text and how many tools were offered); when functions are offered and the last user
 *   text holds a line `call NAME {json}`, that function call; after a function response, a text
 *   that quotes the response.
 * - POST {base}/v1beta/cachedContents — keeps the system text and tools under a new cache name,
 *   which a later generateContent may reference as cachedContent.
 * - GET  {base}/v1beta/models — the models it serves (STANDIN_MODELS, comma-separated).
 * - POST {base}/v1beta/models/{model}:embedContent and :batchEmbedContents — a deterministic
 *   hashed bag-of-words vector, normalised, of outputDimensionality values (or STANDIN_EMBED_DIM,
 *   default 3072), so that texts sharing words come out close.
 *
 * Start: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=io.soltemex.stubs.LlmStandInKt -Dexec.args=8790`
 * (port from the first argument, else STANDIN_LLM_PORT, else 8790; it binds 127.0.0.1 only).
 */
package io.soltemex.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("STANDIN_LLM_PORT")?.toIntOrNull() ?: 8790
    startLlmStandIn(port).start(wait = true)
}

/** Builds the stand-in server on 127.0.0.1:[port]; the caller starts and stops it. */
fun startLlmStandIn(port: Int): ApplicationEngine = embeddedServer(Netty, port = port, host = "127.0.0.1") {
    val standIn = LlmStandIn()
    routing {
        route("{path...}") {
            handle {
                val (status, body) = standIn.answer(
                    call.request.httpMethod.value, call.request.path(),
                    call.request.queryParameters["key"], call.receiveText()
                )
                call.respondText(body.toString(), ContentType.Application.Json, status)
            }
        }
    }
}

/** The stand-in's logic, apart from HTTP. */
class LlmStandIn(
    private val models: List<String> = (System.getenv("STANDIN_MODELS")
        ?: "gemini-3.1-flash-lite,gemini-2.5-flash,gemini-embedding-001").split(",").map { it.trim() }.filter { it.isNotEmpty() },
    private val defaultDimensions: Int = System.getenv("STANDIN_EMBED_DIM")?.toIntOrNull() ?: 3072
) {
    private class Cached(val systemText: String, val tools: List<String>)

    private val caches = ConcurrentHashMap<String, Cached>()

    fun answer(method: String, path: String, key: String?, body: String): Pair<HttpStatusCode, JsonObject> {
        if (key.isNullOrBlank()) return error(HttpStatusCode.Forbidden, "API key not given (query parameter key)")
        val p = path.removePrefix("/v1beta")
        val request = if (body.isBlank()) JsonObject(emptyMap()) else try {
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            return error(HttpStatusCode.BadRequest, "Invalid JSON payload: ${e.message}")
        }
        return when {
            method == "GET" && p == "/models" -> HttpStatusCode.OK to listModels()
            method == "POST" && p == "/cachedContents" -> HttpStatusCode.OK to createCache(request)
            method == "POST" && p.startsWith("/models/") && p.endsWith(":generateContent") -> generate(request)
            method == "POST" && p.startsWith("/models/") && p.endsWith(":embedContent") ->
                HttpStatusCode.OK to buildJsonObject { put("embedding", vectorObject(textOf(request["content"]), dimensionsOf(request))) }
            method == "POST" && p.startsWith("/models/") && p.endsWith(":batchEmbedContents") ->
                HttpStatusCode.OK to buildJsonObject {
                    put("embeddings", JsonArray((request["requests"] as? JsonArray ?: JsonArray(emptyList())).map {
                        vectorObject(textOf(it.jsonObject["content"]), dimensionsOf(it.jsonObject))
                    }))
                }
            else -> error(HttpStatusCode.NotFound, "No such method: $method $path")
        }
    }

    private fun listModels() = buildJsonObject {
        putJsonArray("models") {
            for (m in models) addJsonObject {
                put("name", "models/$m")
                put("displayName", m)
                put("description", "Stand-in model $m")
                put("inputTokenLimit", 1_048_576)
                put("outputTokenLimit", 65_536)
            }
        }
    }

    private fun createCache(request: JsonObject): JsonObject {
        val name = "cachedContents/" + UUID.randomUUID().toString().replace("-", "").take(16)
        caches[name] = Cached(textOf(request["systemInstruction"]), toolNames(request))
        return buildJsonObject { put("name", name); put("model", request["model"]?.jsonPrimitive?.contentOrNull ?: "") }
    }

    private fun generate(request: JsonObject): Pair<HttpStatusCode, JsonObject> {
        val contents = request["contents"] as? JsonArray ?: JsonArray(emptyList())
        val cached = request["cachedContent"]?.jsonPrimitive?.contentOrNull?.let {
            caches[it] ?: return error(HttpStatusCode.NotFound, "Cached content $it not found")
        }
        val tools = toolNames(request) + (cached?.tools ?: emptyList())
        val last = contents.lastOrNull()?.jsonObject
        val lastParts = last?.get("parts") as? JsonArray ?: JsonArray(emptyList())
        val functionResponse = lastParts.firstNotNullOfOrNull { it.jsonObject["functionResponse"]?.jsonObject }
        val lastUserText = contents.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" &&
            textOf(it).isNotBlank() }?.let { textOf(it) } ?: ""
        val call = if (functionResponse == null && tools.isNotEmpty()) parseCall(lastUserText, tools) else null

        val part: JsonObject = when {
            functionResponse != null -> buildJsonObject {
                val name = functionResponse["name"]?.jsonPrimitive?.contentOrNull ?: "function"
                put("text", "Function $name returned: ${functionResponse["response"] ?: JsonObject(emptyMap())}")
            }
            call != null -> buildJsonObject {
                putJsonObject("functionCall") { put("name", call.first); put("args", call.second) }
            }
            else -> buildJsonObject {
                put("text", "You asked: $lastUserText (tools offered: ${tools.size})")
            }
        }
        val promptTokens = words(contents.joinToString(" ") { textOf(it) }).size + words(textOf(request["systemInstruction"])).size
        val outputTokens = words(part.toString()).size
        return HttpStatusCode.OK to buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        putJsonArray("parts") { add(part) }
                    }
                    put("finishReason", "STOP")
                }
            }
            putJsonObject("usageMetadata") {
                put("promptTokenCount", promptTokens)
                put("candidatesTokenCount", outputTokens)
                put("totalTokenCount", promptTokens + outputTokens)
            }
        }
    }

    /** A line `call NAME {json}` naming an offered function. */
    private fun parseCall(text: String, tools: List<String>): Pair<String, JsonObject>? {
        for (line in text.lines()) {
            val m = Regex("""^\s*call\s+([A-Za-z0-9_.\-]+)\s*(\{.*\})?\s*$""").find(line) ?: continue
            val name = m.groupValues[1]
            if (name !in tools) continue
            val args = m.groupValues[2].takeIf { it.isNotBlank() }?.let {
                try { Json.parseToJsonElement(it).jsonObject } catch (_: Exception) { null }
            } ?: JsonObject(emptyMap())
            return name to args
        }
        return null
    }

    private fun toolNames(request: JsonObject): List<String> =
        (request["tools"] as? JsonArray ?: JsonArray(emptyList())).flatMap { tool ->
            (tool.jsonObject["functionDeclarations"] as? JsonArray ?: JsonArray(emptyList()))
                .mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.contentOrNull }
        }

    /** The texts of a content's parts, joined. */
    private fun textOf(content: JsonElement?): String =
        ((content as? JsonObject)?.get("parts") as? JsonArray ?: JsonArray(emptyList()))
            .mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }.joinToString("\n")

    private fun dimensionsOf(request: JsonObject): Int =
        request["outputDimensionality"]?.jsonPrimitive?.intOrNull?.takeIf { it > 0 } ?: defaultDimensions

    private fun words(text: String): List<String> =
        text.lowercase().split(Regex("""[^\p{L}\p{N}]+""")).filter { it.isNotEmpty() }

    /** Hashed bag of words, L2-normalised: every word adds to the slot its hash picks. */
    private fun vectorObject(text: String, dimensions: Int): JsonObject {
        val v = DoubleArray(dimensions)
        for (w in words(text)) {
            var h = 0x811c9dc5L
            for (b in w.toByteArray()) { h = ((h xor (b.toLong() and 0xff)) * 0x01000193L) and 0xffffffffL }
            v[(h % dimensions).toInt()] += 1.0
        }
        val norm = sqrt(v.sumOf { it * it })
        return buildJsonObject {
            putJsonArray("values") { for (x in v) add(kotlinx.serialization.json.JsonPrimitive(if (norm > 0) x / norm else 0.0)) }
        }
    }

    private fun error(status: HttpStatusCode, message: String) = status to buildJsonObject {
        putJsonObject("error") {
            put("code", status.value)
            put("message", message)
            put("status", status.description)
        }
    }
}
