/*
 * Provides the routing entry point for /api/v2/pline plus helper functions that handlers call to
 * identify the caller, choose an LLM provider and refresh Google OAuth tokens. Caller identity
 * comes from request headers for loopback clients and from a verified JWT for everyone else.
 * Provider selection prefers server-wide settings and falls back to the caller's session only when
 * neither is configured. Token refresh posts the stored refresh token to Google's token endpoint,
 * saves the new token map to the credential repository, and returns the input map unchanged
 * whenever a value is missing or any step fails.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.platform.credential.CredentialOwner
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * PLINE V2 라우트 등록
 *
 * 경로: /api/v2/pline
 */
object PlineRoutes {
/**
 * Runs RouteRegistrar's registerRoutes with RouteRegistrar as receiver, so every route it declares
 * is nested under the /api/v2/pline prefix.
 */
fun registerPlineRoute(route: Route) {
    route.route("/api/v2/pline") {
        with(RouteRegistrar) { registerRoutes() }
    }
}

/** 핸들러 클래스에서 호출하는 형태 */
fun getCaller(call: ApplicationCall): CallerInfo? = call.getCaller()

/**
 * Returns null when none of the three sources in getProviderSelection yields a provider.
 */
fun getProviderSelection(caller: CallerInfo): ProviderBinding? = caller.getProviderSelection()

/**
 * Callers get back either a refreshed token map or the same map they passed in; this function
 * never throws on refresh failure.
 */
fun refreshOAuthToken(
    tokens: Map<String, String>,
    credentialId: String,
    credentialRepo: io.soltemex.platform.credential.CredentialRepository
): Map<String, String> = refreshGoogleToken(tokens, credentialId, credentialRepo)

// ─────────────────────────────────────────
// 인증 컨텍스트 추출
// ─────────────────────────────────────────

/**
 * localhost / JWT 인증
 *
 * localhost: X-User-Id 헤더 → userId (없으면 1), X-Session-Id 헤더 → sessionId
 * 외부 접속: JWT Bearer → userId, sessionId
 * 외부 접속 + 인증 없음 또는 JWT 검증 실패 (서명·발급자·만료) → null (401)
 */
internal fun ApplicationCall.getCaller(): CallerInfo? {
    val remoteHost = request.local.remoteHost
    // The remote host is compared as a plain string against four literal forms: the IPv4 loopback,
    // both IPv6 loopback spellings and the hostname.
    val isLocalhost = remoteHost in listOf("127.0.0.1", "0:0:0:0:0:0:0:1", "localhost", "::1")

    // ===== localhost: X-User-Id 헤더 =====
    if (isLocalhost) {
        // A missing or non-numeric X-User-Id falls back to user 1, so a header value of "abc"
        // yields userId 1.
        val userId = request.header("X-User-Id")?.toLongOrNull() ?: 1L
        val sessionId = request.header("X-Session-Id")
        return CallerInfo(
            userId = userId,
            sessionId = sessionId
        )
    }

    // ===== 외부 접속: JWT Bearer 토큰 =====
    val token = request.header("Authorization")?.removePrefix("Bearer ")?.trim()
    // removePrefix leaves the header unchanged when it lacks "Bearer ", so such a value still
    // reaches the verifier; an absent or blank header means no caller.
    if (token.isNullOrBlank()) return null

    return try {
        val decoded = JwtVerifierHolder.verifier().verify(token)
        // The subject must parse as a Long, and a non-numeric subject makes the whole function
        // return null; a verification exception is caught below and also yields null.
        val userId = decoded.subject?.toLongOrNull() ?: return null
        CallerInfo(
            userId = userId,
            sessionId = decoded.getClaim("sessionId")?.asString()
        )
    } catch (e: Exception) {
        // JWT 검증 실패 → 인증 없음
        null
    }
}

// ─────────────────────────────────────────
// Provider 선택
// ─────────────────────────────────────────

/**
 * Provider 선택 우선순위
 *
 * 1. Micro 설정
 * 2. 서버 레벨 LlmProvider
 * 3. 사용자 세션의 Provider (sessionId 필요)
 */
internal fun CallerInfo.getProviderSelection(): ProviderBinding? {
    // ① Micro 설정
    val microConfig = ServiceRegistry.defaultModels.micro
    // Both of the first two branches pair their provider with the micro model configuration.
    val microProvider = ServiceRegistry.defaultModels.microProvider
    if (microProvider != null) {
        return ProviderBinding(llm = microProvider, model = microConfig)
    }

    // ② 서버 레벨 LlmProvider
    val serverLlm = ServiceRegistry.llmProvider
    if (serverLlm != null) {
        return ProviderBinding(llm = serverLlm, model = microConfig)
    }

    // ③ 사용자 세션 Provider
    val sessionId = this.sessionId ?: return null
    val session = ServiceRegistry.sessionManager.getSession(sessionId)
    if (session != null) {
        // The session stores userId as a string, which is parsed to Long (null if non-numeric); a
        // null platformStore or a null resolved service leaves sessionLlm null.
        val sessionLlm = ServiceRegistry.platformStore?.let { resolveService(session.userId.toLongOrNull(), it) }?.let { LlmKeyResolver.createProvider(it) }
        // A session-derived provider uses its own defaultModel instead of the micro configuration.
        if (sessionLlm != null) return ProviderBinding(llm = sessionLlm, model = sessionLlm.defaultModel)
    }

    // Reached when sessionId is absent, the session is not found, or no session provider can be
    // built.
    return null
}

// ─────────────────────────────────────────
// Google OAuth 토큰 자동 갱신
// ─────────────────────────────────────────

/**
 * 만료된(또는 60초 이내 만료 예정인) Google OAuth 토큰을 refresh_token으로 갱신하고 저장
 *
 * 갱신할 수 없거나 실패하면 기존 토큰을 그대로 반환
 */
private fun refreshGoogleToken(
    tokens: Map<String, String>,
    credentialId: String,
    credentialRepo: io.soltemex.platform.credential.CredentialRepository
): Map<String, String> {
    // expires_at holds epoch milliseconds. With expiresAt = 1,000,000 and a current time of
    // 950,000, the check 950,000 < 940,000 is false, so a refresh is attempted.
    val expiresAt = tokens["expires_at"]?.toLongOrNull() ?: return tokens
    // 60초 여유 — 만료 직전에도 refresh 시도
    if (System.currentTimeMillis() < expiresAt - 60_000L) return tokens

    // The refresh token must be non-blank and must not start with "(reused"; otherwise the tokens
    // are returned unchanged.
    val refreshToken = tokens["refresh_token"]
        ?.takeIf { it.isNotBlank() && !it.startsWith("(reused") }
        ?: return tokens  // refresh_token 없으면 갱신 불가 → 그대로 반환

    // client_id/secret: MetaStore 우선, credential 저장값 폴백
    val oauthApp = ServiceRegistry.metaStore.loadOAuthAppConfig("google")
    // The return inside run exits refreshGoogleToken itself, not just the elvis chain.
    val clientId = oauthApp?.clientId?.takeIf { it.isNotBlank() }
        ?: tokens["client_id"]?.takeIf { it.isNotBlank() }
        ?: run {
            println("[PLINE-OAUTH] clientId 없음 (MetaStore + credential 모두)")
            return tokens
        }
    val clientSecret = oauthApp?.clientSecret?.takeIf { it.isNotBlank() }
        ?: tokens["client_secret"]?.takeIf { it.isNotBlank() }
        ?: run {
            println("[PLINE-OAUTH] clientSecret 없음 (MetaStore + credential 모두)")
            return tokens
        }

    // Any exception thrown by the request, JSON parsing or the repository save makes the function
    // return the original tokens.
    return try {
        val conn = java.net.URL("https://oauth2.googleapis.com/token")
            .openConnection() as java.net.HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            doOutput = true
            connectTimeout = 10000
            readTimeout = 15000
        }

        // Every value is URL-encoded as UTF-8 so the form body stays valid even when a secret
        // contains characters such as & or =.
        val body = buildString {
            append("client_id=").append(java.net.URLEncoder.encode(clientId, "UTF-8"))
            append("&client_secret=").append(java.net.URLEncoder.encode(clientSecret, "UTF-8"))
            append("&refresh_token=").append(java.net.URLEncoder.encode(refreshToken, "UTF-8"))
            append("&grant_type=refresh_token")
        }
        conn.outputStream.use { it.write(body.toByteArray()) }

        // finally disconnects the connection even on the early return for a non-2xx status.
        val response = try {
        if (conn.responseCode !in 200..299) {
            println("[PLINE-OAUTH] token refresh failed: ${conn.responseCode}")
            return tokens
        }
        conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
        conn.disconnect()
        }

        val json = kotlinx.serialization.json.Json.parseToJsonElement(response).jsonObject
        val newAccessToken = json["access_token"]?.jsonPrimitive?.contentOrNull
            ?: return tokens
        // expires_in is in seconds and defaults to 3600, which gives a new expiry of now plus
        // 3,600,000 ms.
        val expiresIn = json["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L
        val newExpiresAt = System.currentTimeMillis() + expiresIn * 1000

        // The input is copied so the caller's map is left unmodified.
        val updatedTokens = tokens.toMutableMap().apply {
            put("access_token", newAccessToken)
            put("expires_at", newExpiresAt.toString())
            // client credentials 없으면 채우기
            if (!containsKey("client_id") || this["client_id"].isNullOrBlank()) {
                // Both keys are written only when client_id is missing or blank, so in that case
                // an existing client_secret is replaced.
                put("client_id", clientId)
                put("client_secret", clientSecret)
            }
        }

        // The existing record's owner, owner id, project and service name are carried over; if no
        // record exists, USER and a fixed label are used instead.
        val existing = credentialRepo.findById(credentialId)
        credentialRepo.save(
            id = credentialId,
            owner = existing?.owner ?: CredentialOwner.USER,
            ownerUserId = existing?.ownerId,
            projectId = existing?.projectId,
            serviceType = ServiceType.OAUTH_GOOGLE,
            serviceName = existing?.serviceName ?: "Google (Gmail/Calendar/Drive)",
            data = updatedTokens
        )

        println("[PLINE-OAUTH] token refreshed for $credentialId, new expires_at=$newExpiresAt")
        updatedTokens
    } catch (e: Exception) {
        println("[PLINE-OAUTH] token refresh exception: ${e.message}")
        tokens
    }
}
}
