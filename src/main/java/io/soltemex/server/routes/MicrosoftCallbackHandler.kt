/*
 * Handles the redirect back from Microsoft sign-in. It checks the callback and consumes the
 * pending authorization that OAuthRoutes keyed by state. It then trades the code for tokens and
 * reads the user's identity from Graph. Finally it saves everything as a user-owned credential and
 * hands the new id to completeConnection. Every failure responds with an error status and returns
 * early, so nothing is stored unless a token was obtained and a credential repository exists.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.credential.CredentialOwner
import io.soltemex.server.routes.OAuthRoutes.completeConnection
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
 * Microsoft (Azure AD / M365 common) callback 핸들러.
 *
 * 흐름:
 * 1. state 검증 + pending 제거 (CSRF 방어)
 * 2. common endpoint 에 code → access_token + refresh_token + expires_in 교환
 * 3. Graph `/v1.0/me` 로 user email 확보
 * 4. credential 저장 (ServiceType.OAUTH_MICROSOFT)
 * 5. completeConnection
 */
suspend fun ApplicationCall.handleMicrosoftCallback(
    code: String?,
    state: String?,
    error: String?
) {
    // The provider's error parameter is checked before code and state, so a denial gets its own
    // message even though no code accompanies it.
    if (error != null) {
        println("[OAUTH-MICROSOFT] /callback Microsoft denied: $error")
        respondText("Microsoft OAuth denied: $error", status = HttpStatusCode.BadRequest)
        return
    }
    if (code.isNullOrBlank() || state.isNullOrBlank()) {
        respondText("Missing code or state", status = HttpStatusCode.BadRequest)
        return
    }

    OAuthRoutes.cleanup()
    // remove both looks up and deletes the entry, so a second callback carrying the same state
    // finds nothing and gets 400.
    val pending = OAuthRoutes.pendingAuths.remove(state) ?: run {
        println("[OAUTH-MICROSOFT] /callback unknown state — CSRF or expired")
        respondText("Invalid or expired state — please retry", status = HttpStatusCode.BadRequest)
        return
    }

    // App credentials are read on each callback from the meta store under "microsoft"; a missing
    // config or a blank id or secret gives 503 before any network call.
    val cfg = ServiceRegistry.metaStore.loadOAuthAppConfig("microsoft")
    val clientId = cfg?.clientId
    val clientSecret = cfg?.clientSecret
    if (clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
        respondText("Microsoft OAuth app config 미등록 (soltemex_meta DB)", status = HttpStatusCode.ServiceUnavailable)
        return
    }

    // Token exchange — common endpoint (multi-tenant)
    val tokenResp = try {
        // Each value is UTF-8 form-encoded; redirect_uri and scope come from the pending entry so
        // they match the authorize request that produced this code.
        val body = listOf(
            "code" to code,
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "redirect_uri" to pending.redirectUri,
            "grant_type" to "authorization_code",
            "scope" to pending.scope
        ).joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8)}" }

        val request = HttpRequest.newBuilder()
            .uri(URI.create("https://login.microsoftonline.com/common/oauth2/v2.0/token"))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        // A return inside the try leaves the whole handler, so a non-2xx reply ends here with 502
        // and the provider's body echoed to the caller.
        if (resp.statusCode() !in 200..299) {
            println("[OAUTH-MICROSOFT] token exchange failed ${resp.statusCode()}: ${resp.body()}")
            respondText("Token exchange failed: ${resp.statusCode()} — ${resp.body()}", status = HttpStatusCode.BadGateway)
            return
        }
        // The parsed object is the value of the try expression; a body that is not a JSON object
        // throws and lands in the catch, which answers 500.
        Json.parseToJsonElement(resp.body()).jsonObject
    } catch (e: Exception) {
        println("[OAUTH-MICROSOFT] token exchange exception: ${e.message}")
        respondText("Token exchange error: ${e.message}", status = HttpStatusCode.InternalServerError)
        return
    }

    val accessToken = tokenResp["access_token"]?.jsonPrimitive?.content
    val refreshToken = tokenResp["refresh_token"]?.jsonPrimitive?.content
    // A missing or non-numeric expires_in falls back to 3600 seconds, and a missing scope falls
    // back to the scope that was requested.
    val expiresIn = tokenResp["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600L
    val scopeGranted = tokenResp["scope"]?.jsonPrimitive?.content ?: pending.scope

    if (accessToken == null) {
        respondText("No access_token in response", status = HttpStatusCode.BadGateway)
        return
    }

    val store = ServiceRegistry.credentialRepository
    if (store == null) {
        respondText("CredentialStore unavailable", status = HttpStatusCode.ServiceUnavailable)
        return
    }

    // Only the first 8 characters of the random UUID are kept, giving an id such as
    // "cred-3f2a9c1b".
    val credId = "cred-${UUID.randomUUID().toString().take(8)}"
    // With expires_in 3599 this is now plus 3,599,000 ms, an absolute epoch-millisecond deadline.
    val expiresAt = System.currentTimeMillis() + expiresIn * 1000

    // 사용자 email 확보 — Graph /me
    val (userEmail, displayName) = try {
        val meReq = HttpRequest.newBuilder()
            .uri(URI("https://graph.microsoft.com/v1.0/me"))
            .timeout(Duration.ofSeconds(8))
            .header("Authorization", "Bearer $accessToken")
            .GET()
            .build()
        val resp = HttpClient.newHttpClient().send(meReq, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() == 200) {
            val me = resp.body()
            // A JSON null mail value does not match the quoted-string pattern, so
            // userPrincipalName is tried next.
            val email = "\"mail\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(me)?.groupValues?.get(1)
                ?: "\"userPrincipalName\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(me)?.groupValues?.get(1)
            val name = "\"displayName\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(me)?.groupValues?.get(1)
            email to name
        } else null to null
    } catch (e: Exception) { null to null }

    println("[OAUTH-MICROSOFT] /callback userinfo email=$userEmail name=$displayName")

    // The map is mutable so that email and display_name can be added only when Graph returned
    // them.
    val secrets = mutableMapOf(
        "access_token" to accessToken,
        "refresh_token" to (refreshToken ?: "(missing — re-consent required)"),
        "expires_at" to expiresAt.toString(),
        "scope" to scopeGranted,
        "token_type" to (tokenResp["token_type"]?.jsonPrimitive?.content ?: "Bearer"),
        "client_id" to clientId,
        "client_secret" to clientSecret
    )
    userEmail?.let { secrets["email"] = it }
    displayName?.let { secrets["display_name"] = it }

    // A userId that does not parse as a Long is saved as a null owner id. The label prefers
    // displayName, then email, then "Teams/Outlook".
    store.save(
        credId, CredentialOwner.USER, pending.userId.toLongOrNull(), pending.projectId,
        ServiceType.OAUTH_MICROSOFT, "Microsoft 365 (${displayName ?: userEmail ?: "Teams/Outlook"})",
        secrets
    )

    // Only the length of the granted scope string is logged, not its contents.
    println("[OAUTH-MICROSOFT] /callback success: user=${pending.userId} cred=$credId " +
        "scopes=${scopeGranted.length}c expires_at=$expiresAt")

    // Runs only after the save call returns.
    completeConnection("microsoft", credId)
}
