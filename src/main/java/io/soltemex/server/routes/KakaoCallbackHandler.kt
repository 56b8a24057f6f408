/*
 * Handles the Kakao OAuth redirect. It checks the query, takes the pending authorization stored
 * under the state value, trades the code for tokens at Kakao's token endpoint, and tries to read
 * the account nickname and email. It then saves all of this as a user credential and hands the
 * response to OAuthRoutes.completeConnection. The pending entry is removed before the token
 * exchange, so any later failure answers with an error and the flow must be started again.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.credential.CredentialOwner
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.registry.ServiceRegistry
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Kakao OAuth 콜백: code → token 교환 → CredentialStore 저장.
 *
 * client_secret 은 OAuth 앱 설정에서 로드.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleKakaoCallback() {
    val call = this.call
    val code = call.parameters["code"]
    val state = call.parameters["state"]
    val errorParam = call.parameters["error"]

    // The provider's error parameter is checked first, so a denial reports its reason even when
    // code and state are absent.
    if (errorParam != null) {
        println("[OAUTH-KAKAO] /callback Kakao denied: $errorParam")
        call.respondText("Kakao OAuth denied: $errorParam", status = HttpStatusCode.BadRequest); return@handleKakaoCallback
    }
    if (code.isNullOrBlank() || state.isNullOrBlank()) {
        call.respondText("Missing code or state", status = HttpStatusCode.BadRequest); return@handleKakaoCallback
    }

    OAuthRoutes.cleanup()
    // Using remove instead of a lookup means a repeated callback with the same state finds nothing
    // and gets 400.
    val pending = OAuthRoutes.pendingAuths.remove(state) ?: run {
        println("[OAUTH-KAKAO] /callback unknown state — CSRF or expired")
        call.respondText("Invalid or expired state — please retry", status = HttpStatusCode.BadRequest)
        return@handleKakaoCallback
    }

    val cfg = ServiceRegistry.metaStore.loadOAuthAppConfig("kakao")
    val clientId = cfg?.clientId
    // A missing secret becomes an empty string, and that blankness later decides whether
    // client_secret is sent and stored.
    val clientSecret = cfg?.clientSecret ?: ""
    // The redirect URI comes from the pending entry, so the token request repeats the value used
    // when authorization began, as OAuth requires.
    val redirectUri = pending.redirectUri

    if (clientId.isNullOrBlank()) {
        call.respondText("Kakao OAuth app config 미등록 (soltemex_meta DB)",
            status = HttpStatusCode.ServiceUnavailable)
        return@handleKakaoCallback
    }

    // Token 교환
    val tokenJson = try {
        val params = buildList {
            add("grant_type" to "authorization_code")
            add("client_id" to clientId)
            add("redirect_uri" to redirectUri)
            add("code" to code)
            if (clientSecret.isNotBlank()) add("client_secret" to clientSecret)
        }
        // Only values are URL-encoded; the keys are fixed ASCII names that need no escaping.
        val form = params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val req = HttpRequest.newBuilder()
            .uri(URI.create("https://kauth.kakao.com/oauth/token"))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build()
        val resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString())
        // A non-2xx reply is passed back as 502 with Kakao's body, and the return inside the try
        // leaves the whole handler.
        if (resp.statusCode() !in 200..299) {
            println("[OAUTH-KAKAO] token exchange failed ${resp.statusCode()}: ${resp.body()}")
            call.respondText(
                "Token exchange failed: ${resp.statusCode()} — ${resp.body()}",
                status = HttpStatusCode.BadGateway,
            ); return@handleKakaoCallback
        }
        // This object becomes tokenJson; a body that is not a JSON object throws and is reported
        // as 500 below.
        Json.parseToJsonElement(resp.body()).jsonObject
    } catch (e: Exception) {
        println("[OAUTH-KAKAO] token exchange exception: ${e.message}")
        call.respondText("Token exchange error: ${e.message}", status = HttpStatusCode.InternalServerError)
        return@handleKakaoCallback
    }

    val accessToken = tokenJson["access_token"]?.jsonPrimitive?.content
    val refreshToken = tokenJson["refresh_token"]?.jsonPrimitive?.content
    // A missing or non-numeric expires_in falls back to 21600 seconds, which is six hours.
    val expiresIn = tokenJson["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 21600L
    val scope = tokenJson["scope"]?.jsonPrimitive?.content ?: pending.scope

    if (accessToken == null) {
        call.respondText("No access_token in response", status = HttpStatusCode.BadGateway); return@handleKakaoCallback
    }

    val store = ServiceRegistry.credentialRepository ?: run {
        call.respondText("CredentialStore unavailable", status = HttpStatusCode.ServiceUnavailable); return@handleKakaoCallback
    }

    // Keeps the first 8 characters of a random UUID, giving ids like "cred-3f2a9c1e".
    val credentialId = "cred-" + UUID.randomUUID().toString().take(8)
    // expires_in is in seconds; for example, 21600 adds 21,600,000 ms to the current epoch time.
    val expiresAt = System.currentTimeMillis() + expiresIn * 1000

    // Best-effort: 계정 nickname/email 조회
    val (nickname, email) = try {
        val req = HttpRequest.newBuilder()
            .uri(URI("https://kapi.kakao.com/v2/user/me"))
            .timeout(Duration.ofSeconds(8))
            .header("Authorization", "Bearer $accessToken").GET().build()
        val resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString())
        // A non-200 reply or any exception yields a pair of nulls, so the lookup can never stop
        // the credential from being saved.
        if (resp.statusCode() == 200) {
            val text = resp.body()
            // Scans the raw text rather than parsing JSON: it takes the first non-empty "nickname"
            // string anywhere in the body, and an escaped quote ends the value early.
            val nick = Regex("\"nickname\"\\s*:\\s*\"([^\"]+)\"").find(text)?.groupValues?.get(1)
            val mail = Regex("\"email\"\\s*:\\s*\"([^\"]+)\"").find(text)?.groupValues?.get(1)
            nick to mail
        } else null to null
    } catch (_: Exception) { null to null }
    println("[OAUTH-KAKAO] /callback userinfo nickname=$nickname email=$email")

    // Every value is stored as a string; expires_at holds epoch milliseconds, and token_type
    // defaults to Bearer.
    val payload = mutableMapOf(
        "access_token" to accessToken,
        "expires_at" to expiresAt.toString(),
        "scope" to scope,
        "token_type" to (tokenJson["token_type"]?.jsonPrimitive?.content ?: "Bearer"),
        "client_id" to clientId,
    )
    if (clientSecret.isNotBlank()) payload["client_secret"] = clientSecret
    if (refreshToken != null) payload["refresh_token"] = refreshToken
    if (nickname != null) payload["nickname"] = nickname
    if (email != null) payload["email"] = email

    store.save(
        id = credentialId,
        owner = CredentialOwner.USER,
        ownerUserId = pending.userId.toLongOrNull(),
        projectId = pending.projectId,
        serviceType = ServiceType.OAUTH_KAKAO,
        serviceName = "KakaoTalk Memo (${nickname ?: "My KakaoTalk"})",
        data = payload,
    )
    println("[OAUTH-KAKAO] /callback success: user=${pending.userId} cred=$credentialId scopes=$scope expires_at=$expiresAt")
    // completeConnection writes the final response for the success path.
    OAuthRoutes.completeConnection(call, "kakao", credentialId)
}
