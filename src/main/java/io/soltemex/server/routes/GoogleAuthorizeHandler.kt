/*
 * Starts a Google OAuth authorization by resolving the caller from a JWT, checking the
 * community-edition connection limit, loading the stored Google app config, recording a
 * PendingAuth and redirecting the browser to Google's consent page. Control runs one way: token to
 * userId and projectId, then the limit check, then the app config, then a fresh state, then the
 * pending entry, then the redirect. The pending entry is written before the redirect, keyed by the
 * plain customerState.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.soltemex.server.config.Edition2
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry

/**
 * Google OAuth authorize 핸들러.
 *   userId resolve 는 query token 우선, Authorization Bearer fallback.
 */
internal class GoogleAuthorizeHandler {
        suspend operator fun invoke(call: ApplicationCall) {
            // userId 추출: query 우선, Authorization Bearer fallback
            val tokenParam = call.request.queryParameters["token"]
            val authHeader = call.request.headers["Authorization"]
            // removePrefix leaves a header without "Bearer " unchanged, so a value under another
            // scheme is taken whole as the token.
            val bearerToken = authHeader?.removePrefix("Bearer ")?.trim()
            // The query parameter wins even when empty: "?token=" plus a valid header gives "",
            // which is rejected as MISSING_TOKEN.
            val effectiveToken = tokenParam ?: bearerToken

            if (effectiveToken.isNullOrBlank()) {
                call.respond(HttpStatusCode.Unauthorized, ApiResponse.error(ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)")))
                return
            }
            // Any verification exception becomes a blank userId, so every bad token gets the same
            // INVALID_TOKEN response.
            val decoded = try {
                val decodedJwt = JwtVerifierHolder.verifier().verify(effectiveToken)
                val uid = decodedJwt.getClaim("userId").asString() ?: ""
                val tenantId = decodedJwt.getClaim("projectId").asLong()
                uid to tenantId
            } catch (_: Exception) {
                "" to null
            }
            val userId = decoded.first
            val projectId = decoded.second
            if (userId.isBlank()) {
                call.respond(HttpStatusCode.Unauthorized, ApiResponse.error(ApiError("INVALID_TOKEN", "Token invalid or expired")))
                return
            }

            // Community Edition 연결 제한 확인
            if (Edition2.isCommunityEdition()) {
                val cr = ServiceRegistry.credentialRepository
                if (cr != null) {
                    // The owner id is the userId parsed as a number, e.g. "42" gives 42 and "abc"
                    // gives 1.
                    val tenantId = userId.toLongOrNull() ?: 1L
                    val existing = cr.list(ownerUserId = tenantId)
                    val activeNames = existing.map { it.serviceType.name }
                    // Passes the service type names of the stored credentials; when the repository
                    // is null, the check is skipped and the flow continues.
                    val check = CommunityLimits.checkConnectionAccess("OAUTH_GOOGLE", activeNames)
                    if (!check.allowed) {
                        call.respondText(check.message, status = HttpStatusCode(402, "Payment Required"))
                        return
                    }
                }
            }

            // 저장된 Google OAuth app config 조회
            val appConfig = ServiceRegistry.metaStore.loadOAuthAppConfig("google")
            val clientId = appConfig?.clientId
            // A missing config or a blank clientId both give 503; past this check appConfig is
            // known to be non-null.
            if (clientId.isNullOrBlank()) {
                call.respondText(
                    "Google OAuth 미설정 — Settings → Admin 안 Google OAuth app config 등록 의무 (soltemex_meta DB).",
                    status = HttpStatusCode.ServiceUnavailable
                )
                return
            }
            val redirectUri = appConfig.redirectUri

            OAuthRoutes.cleanup()

            // A scope parameter on the call replaces the default Google scopes.
            val scope = call.parameters["scope"] ?: OAuthRoutes.getGoogleScopes()
            val customerState = OAuthRoutes.generateState()

            // Relay mode: customer callback URL 을 state 에 포함시킴.
            // relay 가 아니면 plain customerState 사용.
            val isRelay = OAuthRoutes.isRelayRequest(redirectUri)
            // In relay mode Google gets the augmented state while pendingAuths stays keyed by
            // customerState; the callback URL falls back to the local scheme, host and port when
            // none resolves.
            val stateForGoogle = if (isRelay) {
                val customerCallback = OAuthRoutes.resolveCallbackUrl(call, "/api/v2/oauth/google/callback")
                    ?: "${call.request.local.scheme}://${call.request.local.serverHost}:${call.request.local.serverPort}/api/v2/oauth/google/callback"
                val augmented = OAuthRoutes.buildState(customerState, customerCallback)
                println("[OAUTH-GOOGLE] relay mode → customer=$customerCallback")
                augmented
            } else {
                customerState
            }

            // pendingAuths key = customerState
            OAuthRoutes.getPendingAuths()[customerState] = PendingAuth(
                userId = userId,
                projectId = projectId,
                scope = scope,
                redirectUri = redirectUri,
            )

            // Each value is URL-encoded; offline access with a forced consent prompt asks Google
            // for a refresh token on every authorization.
            val authUrl = buildString {
                append("https://accounts.google.com/o/oauth2/v2/auth?")
                append("client_id=${clientId.encodeURLParameter()}&")
                append("redirect_uri=${redirectUri.encodeURLParameter()}&")
                append("response_type=code&")
                append("scope=${scope.encodeURLParameter()}&")
                append("access_type=offline&")
                append("prompt=consent&")
                append("state=${stateForGoogle.encodeURLParameter()}")
            }

            // Logs only the first 8 characters of the state and the length of the scope.
            println("[OAUTH-GOOGLE] /authorize → state=${customerState.take(8)}... user=$userId scopes=${scope.length}c relay=${OAuthRoutes.isRelayRequest(redirectUri)}")

            call.respondRedirect(authUrl)
        }
    }
