/*
 * Runs OAuth account-connection flows for Google, Microsoft and Kakao, plus an admin-only endpoint
 * that sends a test mail. Each authorize route picks a state token, stores a PendingAuth under
 * that token in the shared concurrent map and redirects to the provider. The matching callback
 * removes the token from the map, so each state can be used once, then finishes through
 * completeConnection. That shows a desktop HTML page or redirects to the frontend base URL kept in
 * the meta store. Two expiry passes prune the map: cleanup uses a config timeout and evictExpired
 * a fixed ten minutes.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.governor.ChatNotifier
import io.soltemex.server.config.Edition2
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * OAuth Runtime Routes — Mount wrapper.
 *
 *   - [GoogleAuthorizeHandler]: GET /authorize
 *   - [CallbackHandler]:        GET /callback?code=&state= → token exchange.
 *   - This file:                route mount + shared PendingAuth state cleanup.
 */
internal object OAuthRoutes {

    /**
     * Shared pending OAuth state map, keyed by state.
     * Consumed in /callback (single-use state via remove).
     *
     * Thread-safety: ConcurrentHashMap — multiple in-flight OAuth sessions allowed.
     */
    internal val pendingAuths = ConcurrentHashMap<String, PendingAuth>()

    /**
     * Mounts the two Google endpoints on whatever route it is given; oauthRoutes calls it inside
     * /oauth/google, so they answer at /oauth/google/authorize and /oauth/google/callback.
     */
    fun registerRoutes(route: Route) {
        // A new GoogleAuthorizeHandler is built for every request and invoked directly with the
        // call.
        route.get("/authorize") { GoogleAuthorizeHandler()(call) }
        route.get("/callback") { with(CallbackHandler) { create(Unit) } }
    }

    /**
     * TTL cleanup pass of [pendingAuths].
     * Removes PendingAuth entries older than [OAuthCallbackConfig.CALLBACK_TIMEOUT_MS].
     * Called in /callback right before the state is removed.
     */
    fun cleanup() {
        // Entries created strictly before cutoff are dropped, so an entry exactly
        // CALLBACK_TIMEOUT_MS old survives this pass.
        val cutoff = System.currentTimeMillis() - OAuthCallbackConfig.CALLBACK_TIMEOUT_MS
        pendingAuths.entries.removeIf { it.value.createdAt < cutoff }
    }

    /**
     * Returns the live shared map itself, so anything a caller removes is gone for every flow.
     */
    fun getPendingAuths(): ConcurrentHashMap<String, PendingAuth> = pendingAuths

    /**
     * All scopes come as one space-separated string, the form used for an OAuth scope parameter.
     */
    fun getGoogleScopes(): String = GOOGLE_SCOPES

    /**
     * Exposes the private header-based builder; the result is null when no usable header is
     * present.
     */
    fun resolveCallbackUrl(call: ApplicationCall, path: String): String? = call.buildCallbackUrl(path)

    /**
     * The JvmName is needed because this member and the ApplicationCall.completeConnection
     * extension below would otherwise compile to the same JVM signature.
     */
    @JvmName("completeConnectionFor")
    suspend fun completeConnection(call: ApplicationCall, nodeId: String?, cred: String) = call.completeConnection(nodeId, cred)

/**
 * OAuth Flow Routes
 *
 * State 구조: nodeId.Base64URL(nonce)
 *   - nodeId: Node 식별자
 *   - nonce:  서버 생성 랜덤 토큰
 */

private const val EXPIRY_MS = 10 * 60 * 1000L

/** Google OAuth scopes — Calendar + Drive + Gmail + 기본 프로필 */
private val GOOGLE_SCOPES = listOf(
    "https://www.googleapis.com/auth/userinfo.email",
    "https://www.googleapis.com/auth/userinfo.profile",
    "https://www.googleapis.com/auth/gmail.readonly",
    "https://www.googleapis.com/auth/gmail.send",
    "https://www.googleapis.com/auth/calendar.events",
    "https://www.googleapis.com/auth/drive.file",
).joinToString(" ")

/**
 * Headers are tried in order Referer, Origin, X-Forwarded-Host, and only the first non-blank one
 * decides the base.
 */
private fun ApplicationCall.buildCallbackUrl(path: String = "/api/v2/oauth/google/callback"): String? {
    val referer = request.headers["Referer"]
    val origin = request.headers["Origin"]
    val forwarded = request.headers["X-Forwarded-Host"]

    val base = when {
        !referer.isNullOrBlank() -> try {
            val uri = java.net.URI.create(referer)
            "${uri.scheme}://${uri.authority}"
        } catch (_: Exception) { null }
        !origin.isNullOrBlank() -> origin
        !forwarded.isNullOrBlank() -> {
            // Without X-Forwarded-Proto the scheme defaults to http.
            val proto = request.headers["X-Forwarded-Proto"] ?: "http"
            "$proto://$forwarded"
        }
        else -> null
    }

    return base?.plus(path)
}

/**
 * Plain substring test, so the marker may appear anywhere in the path.
 */
fun isRelayRequest(path: String) = path.contains("/oauth/relay")

fun buildState(nodeId: String, nonce: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    // The nonce text is Base64URL-encoded again without padding and joined after a dot, so nodeId
    // n1 with nonce ab gives n1.YWI.
    return nodeId + "." + encoder.encodeToString(nonce.toByteArray())
}

fun generateState(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    // 32 random bytes encode to 43 characters with no padding, using only letters, digits, '-' and
    // '_'.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

private fun evictExpired() {
    val now = System.currentTimeMillis()
    // Drops entries more than 600000 ms (10 minutes) old, measured against the fixed EXPIRY_MS
    // rather than the config timeout used by cleanup.
    pendingAuths.entries.removeIf { (now - it.value.createdAt) > EXPIRY_MS }
}

/**
 * callback 응답 처리
 *
 * 1. Desktop: 연결 완료 HTML 페이지
 * 2. Web: Frontend로 redirect (credential name 포함)
 */
suspend fun ApplicationCall.completeConnection(
    nodeId: String?,
    cred: String
) {
    // The desktop branch shows the same static page for every provider; nodeId and cred are not
    // used there.
    if (Edition2.isDesktopEdition()) {
        // Desktop: 연결 완료 안내 페이지
        respondText(
            """<!DOCTYPE html>
<html lang="ko">
<head><meta charset="UTF-8"><title>soltemex — 연결 완료</title>
<style>
  body { margin:0; min-height:100vh; display:flex; align-items:center; justify-content:center;
         background:linear-gradient(135deg,#6366f1 0%,#8b5cf6 60%,#ec4899 100%);
         font-family:'Noto Sans KR',-apple-system,BlinkMacSystemFont,sans-serif; color:#fff; }
  .card { text-align:center; }
  .check { font-size:64px; margin-bottom:16px; }
  h1 { font-size:28px; font-weight:700; margin:0 0 8px; }
  p { font-size:16px; opacity:0.85; margin:0; }
</style></head>
<body><div class="card">
  <div class="check">✅</div>
  <h1>연결 완료!</h1>
  <p>이 탭을 닫고 soltemex 앱으로 돌아가세요.</p>
</div></body></html>""",
            contentType = ContentType.Text.Html,
            status = HttpStatusCode.OK
        )
    } else {
        // The frontend base is read from the meta store on every call; if it is blank the flow
        // ends with 503 and no redirect.
        val feBase = ServiceRegistry.metaStore.loadFrontendBaseUrl()
        if (feBase.isNullOrBlank()) {
            respondText("Frontend base URL 미등록 (soltemex_meta DB)", status = HttpStatusCode.ServiceUnavailable)
            return
        }
        respondRedirect("$feBase/?oauth=${nodeId}_connected&cred=$cred")
    }
}

fun Route.oauthRoutes() {
    // ──────────────────────────────────────────────
    //  테스트 메일 발송 (사용자 JWT 필요)
    // ──────────────────────────────────────────────
    authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
        get("/oauth/test-mail") {
            // The !! relies on the surrounding authenticate block having set a UserPrincipal; any
            // other principal type throws here.
            val principal = call.principal<UserPrincipal>()!!
            if ("admin" !in principal.roles) {
                // The status is set first because respond with an ApiResponse body would otherwise
                // go out with the default status.
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Admin only")))
                return@get
            }

            // 테스트 대상 주소 — 쿼리 파라미터 또는 기본값
            val to = call.parameters["to"] ?: "tester@mail.example"
            val subject = call.parameters["subject"] ?: "soltemex Gmail API test"
            val body = call.parameters["body"] ?: "OAuth relay를 통한 Gmail API 발송 테스트입니다."

            // senderUserId is null when the principal's userId is not numeric; the Result carries
            // a detail string on success or the exception on failure.
            val result = ChatNotifier.sendMail(to, subject, body, senderUserId = principal.userId.toLongOrNull())
            if (result.isSuccess) {
                // Backslashes are escaped first so the backslashes added by the later replacements
                // are not doubled before the text goes into a hand-built JSON string.
                val detail = result.getOrNull()?.replace("\\", "\\\\")?.replace("\"", "\\\"")?.replace("\n", "\\n")?.replace("\r", "\\r")?.replace("\t", "\\t") ?: "sent"
                call.respondText("""{"success":true,"detail":"$detail"}""", ContentType.Application.Json)
            } else {
                // The message is cut to 500 characters before escaping, so the escaped text can be
                // longer than 500.
                val error = result.exceptionOrNull()?.message?.take(500)?.replace("\\", "\\\\")?.replace("\"", "\\\"")?.replace("\n", "\\n")?.replace("\r", "\\r")?.replace("\t", "\\t") ?: "unknown"
                call.respondText("""{"success":false,"error":"$error"}""", ContentType.Application.Json, HttpStatusCode.InternalServerError)
            }
        }
    }

    // ──────────────────────────────────────────────
    //  Google OAuth — /api/v2/oauth/google/*
    // ──────────────────────────────────────────────
    route("/oauth/google") {
        registerRoutes(this)
    }

    // ──────────────────────────────────────────────
    //  Microsoft OAuth — /api/v2/oauth/microsoft/*
    // ──────────────────────────────────────────────
    val microsoftScopes = listOf(
        "User.Read",
        "Chat.ReadWrite",
        "ChannelMessage.Send",
        "Team.ReadBasic.All",
        "Channel.ReadBasic.All",
        "Mail.Send",
        "Calendars.ReadWrite",
        "offline_access"
    ).joinToString(" ")

    // 사용자 계정 연결 (토큰 교환 + credential 저장) — 아래 Node 연결 라우트보다 먼저 등록되어 같은 경로에서 우선한다
    route("/oauth/microsoft") {
        get("/authorize") { MicrosoftAuthorizeHandler(microsoftScopes).runHandler(this, it) }
        get("/callback") {
            // The raw query values are passed through, and any of them may be null.
            call.handleMicrosoftCallback(call.parameters["code"], call.parameters["state"], call.parameters["error"])
        }
    }

    route("/oauth/microsoft") {
        get("/authorize") {
            // The client id is read from the environment on every request.
            val clientId = System.getenv("MICROSOFT_CLIENT_ID")
            if (clientId.isNullOrBlank()) {
                call.respondText("Microsoft client_id missing", status = HttpStatusCode.InternalServerError); return@get
            }
            val redirectUri = call.buildCallbackUrl("/api/v2/oauth/microsoft/callback") ?: run {
                call.respondText("redirect URI 미설정", status = HttpStatusCode.InternalServerError); return@get
            }
            // A missing nodeId becomes empty, which makes the state a bare nonce without a node
            // prefix.
            val nodeId = call.request.queryParameters["nodeId"] ?: ""
            val state = if (nodeId.isNotBlank()) buildState(nodeId, generateState()) else generateState()

            // 다른 Node의 오래된 pending 요청 정리
            pendingAuths.entries.removeIf { entry ->
                val existingNodeId = entry.value.nodeId
                // Only when this request names a node: Microsoft entries for any other node,
                // including those with an empty nodeId, are removed; entries for the same node and
                // for other providers stay.
                nodeId.isNotBlank() && existingNodeId != nodeId && entry.value.provider == "microsoft"
            }

            // Stored under the exact state string sent to Microsoft, which the callback uses as
            // its lookup key.
            pendingAuths[state] = PendingAuth(nodeId = nodeId, callbackUrl = redirectUri, provider = "microsoft")

            val authUrl = buildString {
                append("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?")
                append("client_id=${java.net.URLEncoder.encode(clientId, "UTF-8")}")
                append("&response_type=code")
                append("&redirect_uri=${java.net.URLEncoder.encode(redirectUri, "UTF-8")}")
                // URLEncoder turns the spaces between scopes into '+'.
                append("&scope=${java.net.URLEncoder.encode(microsoftScopes, "UTF-8")}")
                append("&state=$state")
                append("&response_mode=query")
            }
            call.respondRedirect(authUrl)
        }

        get("/callback") {
            val code = call.request.queryParameters["code"]
            val state = call.request.queryParameters["state"]
            val error = call.request.queryParameters["error"]
            val errorDesc = call.request.queryParameters["error_description"]

            // A provider error is reported first, even when code and state are also present.
            if (error != null) {
                call.respondText(
                    "Microsoft OAuth error: $error\n${errorDesc ?: ""}",
                    status = HttpStatusCode.BadRequest
                )
                return@get
            }

            if (code == null || state == null) {
                call.respondText("code or state missing", status = HttpStatusCode.BadRequest)
                return@get
            }

            // 진행 중인 OAuth 요청 확인
            evictExpired()
            // remove makes the state single-use, so a repeated callback with the same state finds
            // nothing.
            val pending = pendingAuths.remove(state)
            // A state registered by another provider has already been consumed by the remove above
            // when it is rejected here.
            if (pending == null || pending.provider != "microsoft") {
                call.respondText("invalid or expired state", status = HttpStatusCode.BadRequest)
                return@get
            }

            val nodeId = pending.nodeId
            // The credential label passed on is always the fixed text Microsoft.
            call.completeConnection(nodeId, "Microsoft")
        }
    }

    // ──────────────────────────────────────────────
    //  카카오톡 OAuth — /api/v2/oauth/kakao/*
    // ──────────────────────────────────────────────
    val kakaoScopes = "talk_message"

    // 사용자 계정 연결 — 아래 Node 연결 라우트보다 먼저 등록
    route("/oauth/kakao") {
        get("/authorize") { with(KakaoAuthorizeHandler(kakaoScopes)) { runPipeline() } }
        get("/callback") { handleKakaoCallback() }
    }

    // Mirrors the Microsoft node flow with provider kakao; the authorize URL carries no
    // response_mode.
    route("/oauth/kakao") {
        get("/authorize") {
            // A missing variable becomes empty, so unset and blank both end in 500.
            val clientId = System.getenv("KAKAO_CLIENT_KEY") ?: ""
            if (clientId.isBlank()) {
                call.respondText("Kakao client_key missing", status = HttpStatusCode.InternalServerError); return@get
            }
            val redirectUri = call.buildCallbackUrl("/api/v2/oauth/kakao/callback") ?: run {
                call.respondText("redirect URI 미설정", status = HttpStatusCode.InternalServerError); return@get
            }
            val nodeId = call.request.queryParameters["nodeId"] ?: ""
            val state = if (nodeId.isNotBlank()) buildState(nodeId, generateState()) else generateState()

            // 다른 Node의 오래된 pending 요청 정리
            pendingAuths.entries.removeIf { entry ->
                val existingNodeId = entry.value.nodeId
                // Same pruning rule as the Microsoft route, limited to kakao entries.
                nodeId.isNotBlank() && existingNodeId != nodeId && entry.value.provider == "kakao"
            }

            pendingAuths[state] = PendingAuth(nodeId = nodeId, callbackUrl = redirectUri, provider = "kakao")

            val authUrl = buildString {
                append("https://kauth.kakao.com/oauth/authorize?")
                append("client_id=${java.net.URLEncoder.encode(clientId, "UTF-8")}")
                append("&response_type=code")
                append("&redirect_uri=${java.net.URLEncoder.encode(redirectUri, "UTF-8")}")
                append("&scope=${java.net.URLEncoder.encode(kakaoScopes, "UTF-8")}")
                append("&state=$state")
            }
            call.respondRedirect(authUrl)
        }

        get("/callback") {
            val code = call.request.queryParameters["code"]
            val state = call.request.queryParameters["state"]
            val error = call.request.queryParameters["error"]
            val errorDesc = call.request.queryParameters["error_description"]

            if (error != null) {
                call.respondText(
                    "Kakao OAuth error: $error\n${errorDesc ?: ""}",
                    status = HttpStatusCode.BadRequest
                )
                return@get
            }

            if (code == null || state == null) {
                call.respondText("code or state missing", status = HttpStatusCode.BadRequest)
                return@get
            }

            // 진행 중인 OAuth 요청 확인
            evictExpired()
            // Single-use lookup after the ten-minute eviction, as in the Microsoft callback.
            val pending = pendingAuths.remove(state)
            if (pending == null || pending.provider != "kakao") {
                call.respondText("invalid or expired state", status = HttpStatusCode.BadRequest)
                return@get
            }

            val nodeId = pending.nodeId
            // The credential label passed on is always the fixed text Kakao.
            call.completeConnection(nodeId, "Kakao")
        }
    }
}
}
