/*
 * Manages the single stored bridge configuration under /system/bridge, with every read and write
 * going through ServiceRegistry.metaStore. A bridge calls /register to mark itself active and
 * stamp lastSeen, while admins read, overwrite or delete the config, and can probe any URL with
 * pingBridge without changing stored state. /register rejects a URL that differs from the stored
 * one, so an admin PUT with the new URL must come before a bridge at a new address can register.
 * Unauthenticated /health reports the stored state as is, with no network check.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.BridgeConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.BridgeConfigRequest
import io.soltemex.server.dto.platform.BridgeConfigResponse
import io.soltemex.server.dto.platform.BridgeHealthResponse
import io.soltemex.server.dto.platform.BridgeRegisterRequest
import io.soltemex.server.dto.platform.BridgeRegisterResponse
import io.soltemex.server.dto.platform.BridgeTestResponse
import io.soltemex.server.registry.ServiceRegistry
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The object groups the private helpers and the registerRoutes extension, and its only state is
 * the shared HTTP client.
 */
object BridgeRoutes {
/**
 * Bridge Management Endpoints (under /system/bridge)
 *
 * - POST   /register     ← on Bridge startup (unauth)
 * - GET    (base path)   ← admin — current config + active flag
 * - PUT    (base path)   ← admin — overwrite config (does **not** auto-ping)
 * - POST   /test         ← admin — HTTP GET → {bridge_url}/v1/health; does not change active state
 * - DELETE (base path)   ← admin — clear config
 * - GET    /health       ← unauth quick probe — { configured, active, bridgeUrl? }
 */
private val httpClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(java.time.Duration.ofSeconds(3))
    .build()

/**
 * Fields are passed by position, so the order url, useV2, active, lastSeen, updatedAt must match
 * the BridgeConfigResponse constructor's parameter order.
 */
private fun BridgeConfig.toResponse() = BridgeConfigResponse(
    url,
    useV2,
    active,
    lastSeen,
    updatedAt
)

/** HTTP GET to {bridgeUrl}/v1/health with a 3-second timeout. */
private fun pingBridge(bridgeUrl: String): Boolean {
    // Every failure, including a malformed URL that makes URI.create throw, a refused connection
    // or a timeout, becomes false, so callers only see yes or no.
    return try {
        val endpoint = "${bridgeUrl.trimEnd('/')}/v1/health"
        // This 3-second timeout covers waiting for the response and comes on top of the client's
        // 3-second connect timeout.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(java.time.Duration.ofSeconds(3))
            .GET()
            .build()
        // The body is discarded because only the status code matters, and the call blocks until a
        // response arrives or a timeout fires.
        val response = httpClient.send(request, HttpResponse.BodyHandlers.discarding())
        // Only 2xx counts as reachable; under the client's default redirect policy a 301 or 302
        // comes back unfollowed and yields false.
        response.statusCode() in 200..299
    } catch (e: Exception) {
        false
    }
}

fun Route.registerRoutes() {
    route("/system/bridge") {

        // =========================================================
        // POST /register — Bridge self-registration (unauth)
        // =========================================================
        post("/register") {
            val req = call.receive<BridgeRegisterRequest>()
            // A blank or whitespace-only url gets 400 before the store is read.
            if (req.url.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.error(ApiError("INVALID_URL", "url required")))
                return@post
            }

            val existing = ServiceRegistry.metaStore.loadBridgeConfig()
            if (existing != null && existing.url.trimEnd('/') != req.url.trimEnd('/')) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(ApiResponse.error(ApiError("URL_MISMATCH", "url does not match configured bridge url")))
                return@post
            }
            // Copying the stored config keeps useV2 and its other fields, and with none stored the
            // BridgeConfig defaults apply. The url is replaced by the request's exact text, so a
            // trailing-slash difference is overwritten.
            val merged = (existing ?: BridgeConfig()).copy(
                url = req.url,
                active = true,
                lastSeen = System.currentTimeMillis()
            )
            // Each registration sets active back to true and lastSeen to the current time in
            // milliseconds.
            ServiceRegistry.metaStore.saveBridgeConfig(merged)

            println("[BRIDGE-REGISTER] Bridge 등록 알림 수신: url=${req.url} version=${req.version}")

            call.respond(ApiResponse.success(BridgeRegisterResponse(
                registered = true,
                url = merged.url
            )))
        }

        // =========================================================
        // GET /health — quick probe (unauth)
        // =========================================================
        get("/health") {
            // This answers from the store only, so active reflects the last register or PUT, not
            // whether the bridge is reachable now.
            val config = ServiceRegistry.metaStore.loadBridgeConfig()
            if (config == null) {
                call.respond(ApiResponse.success(BridgeHealthResponse(
                    configured = false,
                    active = false
                )))
            } else {
                // The positional arguments are configured=true, then active, lastSeen and url from
                // the stored config.
                call.respond(ApiResponse.success(BridgeHealthResponse(
                    true,
                    config.active,
                    config.lastSeen,
                    config.url
                )))
            }
        }

        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            // =========================================================
            // GET — current config
            // =========================================================
            get {
                val user = call.principal<UserPrincipal>()!!
                // The role match is exact and case-sensitive. A non-admin gets 403 before the body
                // is read or the store is touched, and the same check repeats in each admin route.
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@get
                }

                val config = ServiceRegistry.metaStore.loadBridgeConfig()
                // With nothing stored, a fixed default is returned (loopback URL, useV2 true,
                // inactive, zero timestamps) without saving it, so /health still reports
                // configured=false.
                if (config == null) {
                    call.respond(ApiResponse.success(BridgeConfigResponse(
                        "http://127.0.0.1:8237",
                        true,
                        false,
                        0L,
                        0L
                    )))
                } else {
                    call.respond(ApiResponse.success(config.toResponse()))
                }
            }

            // =========================================================
            // PUT — overwrite (active/lastSeen preserved)
            // =========================================================
            put {
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@put
                }

                val req = call.receive<BridgeConfigRequest>()
                if (req.url.isBlank()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error(ApiError("INVALID_URL", "url required")))
                    return@put
                }

                val existing = ServiceRegistry.metaStore.loadBridgeConfig()
                // A new config is built rather than copied, so only active and lastSeen carry
                // over, and any other field such as updatedAt takes the constructor default. With
                // no stored config, the bridge starts inactive with lastSeen 0.
                val merged = BridgeConfig(
                    url = req.url,
                    useV2 = req.useV2,
                    active = existing?.active ?: false,
                    lastSeen = existing?.lastSeen ?: 0L
                )
                // No ping is sent, so the URL is stored as given and is only checked later through
                // /test or a 409 from /register.
                ServiceRegistry.metaStore.saveBridgeConfig(merged)

                call.respond(ApiResponse.success(merged.toResponse()))
            }

            // =========================================================
            // DELETE — clear config
            // =========================================================
            delete {
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@delete
                }
                // After deletion, /health reports configured=false and /register accepts any URL,
                // since the mismatch check needs a stored config.
                ServiceRegistry.metaStore.deleteBridgeConfig()
                call.response.status(HttpStatusCode.OK)
                // The registration response type is reused, with registered=false and an empty
                // url, to report that nothing is configured.
                call.respond(ApiResponse.success(BridgeRegisterResponse(
                    registered = false,
                    url = ""
                )))
            }

            // =========================================================
            // POST /test — one-off HTTP GET probe (no state change)
            // =========================================================
            post("/test") {
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@post
                }

                // The URL comes from the request body rather than the store, so an admin can check
                // an address before saving it with PUT.
                val req = call.receive<BridgeConfigRequest>()
                // Unlike PUT, a blank url here still returns 200, with success=false in the body.
                if (req.url.isBlank()) {
                    call.respond(ApiResponse.success(BridgeTestResponse(
                        success = false,
                        message = "url required"
                    )))
                    return@post
                }

                val ok = pingBridge(req.url)
                // The message echoes req.url exactly as sent, without the trailing-slash trimming
                // that pingBridge applies.
                val msg = if (ok) "Bridge 연결 OK (${req.url}/health)"
                          else "Bridge 연결 실패 — Bridge 실행 + URL 확인 의무"
                call.respond(ApiResponse.success(BridgeTestResponse(
                    success = ok,
                    message = msg
                )))
            }
        }
    }
}
}
