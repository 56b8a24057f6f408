package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

private val json = Json { ignoreUnknownKeys = true }

/**
 * Inlet webhook routes — /inlet/{channelType}/{inletId}/callback, /inlet/{channelType}/{inletId}/request
 *
 * - POST /callback — body 를 JSON 으로 파싱 → path 의 inletId 로 InletManager 의 listener 조회
 *   → listener 의 verifyWebhook (원문 본문·헤더) 통과 시 즉시 200 응답 후 비동기 handleWebhook dispatch,
 *   실패 시 401.
 * - POST /request  — listener 조회 없이 빈 blocks view 응답.
 * - GET  /callback, /request — path 의 channelType, inletId 를 그대로 돌려주는 응답.
 */
fun Route.registerInletWebhookRoutes() {
    route("/inlet") {
        // ---------- /callback — JSON body ----------
        post("/{channelType}/{inletId}/callback") {
            val channelType = call.parameters["channelType"]!!
            val inletId = call.parameters["inletId"]?.toLongOrNull()
            if (inletId == null) {
                call.respondText("""{"ok":false,"error":"invalid inletId"}""",
                    ContentType.Application.Json, HttpStatusCode.BadRequest)
                return@post
            }

            val inletManager = ServiceRegistry.inletManager
            if (inletManager == null) {
                call.respondText("""{"ok":false,"error":"InletManager not available"}""",
                    ContentType.Application.Json, HttpStatusCode.ServiceUnavailable)
                return@post
            }
            val listener = inletManager.getListener(inletId)
            if (listener == null || listener.channelType != channelType) {
                call.respondText(
                    """{"ok":false,"error":"no $channelType inlet for inletId=$inletId"}""",
                    ContentType.Application.Json, HttpStatusCode.NotFound
                )
                return@post
            }

            // raw body — 원문 바이트를 요청 charset (기본 UTF-8) 으로 읽어 JSON 파싱 시도 (읽기 실패 시 "{}", 파싱 실패 시 빈 JsonObject).
            val rawBytes = runCatching {
                call.receive<ByteArray>()
            }.getOrDefault("{}".toByteArray())
            val raw = runCatching { String(rawBytes, call.request.contentCharset() ?: Charsets.UTF_8) }.getOrDefault("{}")
            val payload = runCatching { json.parseToJsonElement(raw) as JsonObject }
                .getOrDefault(JsonObject(emptyMap()))

            // 플랫폼 서명은 원문 본문과 헤더로 listener 가 검사한다 — 통과하지 못한 요청은 handleWebhook 에 가지 않는다.
            val headers = call.request.headers.entries()
                .associateTo(java.util.TreeMap(String.CASE_INSENSITIVE_ORDER)) { it.key to it.value }
            if (!listener.verifyWebhook(rawBytes, headers)) {
                call.respondText("""{"ok":false,"error":"invalid signature"}""",
                    ContentType.Application.Json, HttpStatusCode.Unauthorized)
                return@post
            }

            call.respondText(
                """{"ok":true}""",
                ContentType.Application.Json, HttpStatusCode.OK
            )

            // 응답 후 별도 scope 에서 handleWebhook 비동기 dispatch — 실패는 로그만 남김.
            println("[INLET-WEBHOOK] dispatching to listener=${listener::class.simpleName} (channelType=$channelType, inletId=$inletId, payload=${payload.toString().take(200)})")
            scope.launch {
                println("[INLET-WEBHOOK] launch entered for inletId=$inletId")
                try { listener.handleWebhook(payload); println("[INLET-WEBHOOK] handleWebhook returned for inletId=$inletId") }
                catch (e: Exception) {
                    println("[INLET-WEBHOOK] handleWebhook failed (channelType=$channelType, inletId=$inletId): ${e.message}")
                    e.printStackTrace()
                }
            }
        }

        // ---------- /request — 빈 blocks view 응답 ----------
        post("/{channelType}/{inletId}/request") {
            val channelType = call.parameters["channelType"]!!
            val inletId = call.parameters["inletId"]?.toLongOrNull() ?: 0L
            println("[INLET-WEBHOOK] $channelType request URL hit (inletId=$inletId) — empty blocks")

            // listener 검증 없이 빈 blocks view 를 응답.
            val emptyBlocks = buildJsonObject {
                putJsonObject("view") {
                    put("title", "soltemex")
                    put("blocks", JsonArray(emptyList()))
                }
            }
            call.respondText(emptyBlocks.toString(), ContentType.Application.Json, HttpStatusCode.OK)
        }

        // ---------- GET — path 값 echo ----------
        get("/{channelType}/{inletId}/callback") {
            val channelType = call.parameters["channelType"] ?: ""
            val inletId = call.parameters["inletId"] ?: ""
            call.respondText(
                """{"ok":true,"channelType":"$channelType","inletId":"$inletId","kind":"callback"}""",
                ContentType.Application.Json, HttpStatusCode.OK
            )
        }

        get("/{channelType}/{inletId}/request") {
            val channelType = call.parameters["channelType"] ?: ""
            val inletId = call.parameters["inletId"] ?: ""
            call.respondText(
                """{"ok":true,"channelType":"$channelType","inletId":"$inletId","kind":"request"}""",
                ContentType.Application.Json, HttpStatusCode.OK
            )
        }
    }
}
