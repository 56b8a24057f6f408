/*
 * Completes the Google OAuth flow when Google redirects back with a code and state. It consumes
 * the matching entry from OAuthRoutes.pendingAuths, loads the app's client id and secret from the
 * meta store, and trades the code for tokens at Google's token endpoint. It then tries to read the
 * user's email, saves a USER-owned credential through ServiceRegistry.credentialRepository, and
 * passes the new credential id to OAuthRoutes.completeConnection. Each failure sends an error
 * status and returns, so a credential is saved only after a 2xx token reply that holds an
 * access_token and when a credential store exists.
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID

/**
 * Google → soltemex server callback handler — token exchange, credential storage
 * and connection completion.
 */
internal object CallbackHandler {

    /**
     * Declared as an extension on the pipeline context so it can reach call; registerRoutes runs
     * it with with(CallbackHandler) { create(Unit) }. Every path through it sends exactly one
     * response.
     */
    internal suspend fun PipelineContext<Unit, ApplicationCall>.create(unit: Unit) {
        // The outcome depends on a single-use state, so these headers stop the browser and proxies
        // from caching the response.
        call.response.headers.append("Cache-Control", "no-store, no-cache, must-revalidate")
        call.response.headers.append("Pragma", "no-cache")
        // Log every callback hit with the pending count and truncated query parameters
        println("[OAUTH-GOOGLE] /callback hit — pendingStates=${OAuthRoutes.pendingAuths.size}, allParams=${call.request.queryParameters.entries().map { (k, v) -> "$k=${v.firstOrNull()?.take(20)}" }}")

        val code = call.parameters["code"]
        val state = call.parameters["state"]
        val error = call.parameters["error"]

        // A provider error is checked before code and state, so a denial never touches
        // pendingAuths.
        if (error != null) {
            println("[OAUTH-GOOGLE] /callback Google denied: $error")
            call.respondText(
                "Google OAuth denied: $error",
                status = HttpStatusCode.BadRequest,
            )
            return
        }

        // Blank values count as missing. Returning here, before the lookup, leaves any pending
        // entry in place.
        if (code.isNullOrBlank() || state.isNullOrBlank()) {
            call.respondText("Missing code or state", status = HttpStatusCode.BadRequest)
            return
        }

        // Validate state (CSRF + replay protection) + lazy TTL cleanup
        OAuthRoutes.cleanup()
        // remove rather than get makes each state single-use, so a replayed callback finds null.
        // Because cleanup runs first, an expired entry also comes back null.
        val pending = OAuthRoutes.pendingAuths.remove(state)
        if (pending == null) {
            println("[OAUTH-GOOGLE] /callback unknown state — CSRF or expired")
            call.respondText(
                "Invalid or expired state — please retry",
                status = HttpStatusCode.BadRequest,
            )
            return
        }

        // Resolve OAuth app credentials (clientId/clientSecret); redirectUri comes from the pending state
        val appConfig = ServiceRegistry.metaStore.loadOAuthAppConfig("google")
        val clientId = appConfig?.clientId
        val clientSecret = appConfig?.clientSecret
        // The token endpoint needs the same redirect_uri that was sent in the authorization
        // request, so the value stored with the state is reused.
        val redirectUri = pending.redirectUri

        // The state is already consumed here, so after this 503 the user must restart the flow.
        if (clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
            call.respondText(
                "Google OAuth app config 미등록 (soltemex_meta DB)",
                status = HttpStatusCode.ServiceUnavailable,
            )
            return
        }

        // Exchange authorization code for tokens (Google token endpoint)
        val tokenResponse: JsonObject = try {
            val formBody = listOf(
                "code" to code,
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "redirect_uri" to redirectUri,
                "grant_type" to "authorization_code",
            ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, Charsets.UTF_8)}" }

            val httpRequest = HttpRequest.newBuilder()
                .uri(URI.create("https://oauth2.googleapis.com/token"))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody))
                .build()
            // send is the blocking call of java.net.http and waits up to the 15-second request
            // timeout.
            val httpClient = HttpClient.newHttpClient()
            val httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
            // A non-2xx reply answers 502 with Google's status and body. The return leaves create
            // from inside the try expression.
            if (httpResponse.statusCode() !in 200..299) {
                println("[OAUTH-GOOGLE] token exchange failed ${httpResponse.statusCode()}: ${httpResponse.body()}")
                call.respondText(
                    "Token exchange failed: ${httpResponse.statusCode()} — ${httpResponse.body()}",
                    status = HttpStatusCode.BadGateway,
                )
                return
            }
            // A body that is not a JSON object throws and reaches the catch below, which answers
            // 500.
            Json.parseToJsonElement(httpResponse.body()).jsonObject
        } catch (e: Exception) {
            println("[OAUTH-GOOGLE] token exchange exception: ${e.message}")
            call.respondText(
                "Token exchange error: ${e.message}",
                status = HttpStatusCode.InternalServerError,
            )
            return
        }

        val accessToken = tokenResponse["access_token"]?.jsonPrimitive?.content
        val refreshToken = tokenResponse["refresh_token"]?.jsonPrimitive?.content
        // expires_in falls back to 3600 seconds when it is absent or not numeric. scope falls back
        // to the scope stored with the pending entry.
        val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600L
        val scopeStr = tokenResponse["scope"]?.jsonPrimitive?.content ?: pending.scope

        if (accessToken == null) {
            call.respondText("No access_token in response", status = HttpStatusCode.BadGateway)
            return
        }
        // Google returns refresh_token only on first consent; otherwise a placeholder is stored.
        val effectiveRefreshToken = refreshToken ?: "(reused — Google did not return refresh_token; revoke + re-consent for new one)"

        // Persist via CredentialStore
        val credStore = ServiceRegistry.credentialRepository
        if (credStore == null) {
            call.respondText("CredentialStore unavailable", status = HttpStatusCode.ServiceUnavailable)
            return
        }
        // Uses the first 8 characters of a random UUID, for example cred-3f2a9c1e.
        val credId = "cred-${UUID.randomUUID().toString().take(8)}"
        // Gives an absolute expiry in epoch milliseconds. For example, expires_in 3599 at now
        // 1000000 gives 1000000 + 3599000 = 4599000.
        val expiresAt = System.currentTimeMillis() + expiresIn * 1000

        // Try to fetch the user's email (best effort, failures yield null)
        val email: String? = try {
            // The new access token is sent as a bearer token, with 5-second connect and read
            // timeouts. A non-200 reply or any exception yields null, and the save still goes
            // ahead.
            val userInfoConn = URI("https://www.googleapis.com/oauth2/v2/userinfo").toURL().openConnection() as HttpURLConnection
            userInfoConn.requestMethod = "GET"
            userInfoConn.setRequestProperty("Authorization", "Bearer $accessToken")
            userInfoConn.connectTimeout = 5000
            userInfoConn.readTimeout = 5000
            if (userInfoConn.responseCode == 200) {
                val body = userInfoConn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                userInfoConn.disconnect()
                // Simple regex for "email":"..."
                Regex("\"email\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            } else null
        } catch (_: Exception) {
            null
        }
        println("[OAUTH-GOOGLE] /callback userinfo email=$email")

        // ownerUserId is null when the pending userId is not numeric. token_type defaults to
        // Bearer. The email key is added only when the lookup found one.
        credStore.save(
            id = credId,
            owner = CredentialOwner.USER,
            ownerUserId = pending.userId.toLongOrNull(),
            projectId = pending.projectId,
            serviceType = ServiceType.OAUTH_GOOGLE,
            serviceName = "Google (Gmail/Calendar/Drive)",
            data = mutableMapOf<String, String>(
                "access_token" to accessToken,
                "refresh_token" to effectiveRefreshToken,
                "expires_at" to expiresAt.toString(),
                "scope" to scopeStr,
                "token_type" to (tokenResponse["token_type"]?.jsonPrimitive?.content ?: "Bearer"),
                "client_id" to clientId,
                "client_secret" to clientSecret,
            ).also { m -> if (email != null) m["email"] = email },
        )
        // Logs the length of the scope string in characters, not the scopes themselves.
        println("[OAUTH-GOOGLE] /callback success: user=${pending.userId} cred=$credId scopes=${scopeStr.length}c expires_at=$expiresAt")

        // Hand off to the shared connection-completion step with the new credential
        OAuthRoutes.completeConnection(call, "google", credId)
    }
}
