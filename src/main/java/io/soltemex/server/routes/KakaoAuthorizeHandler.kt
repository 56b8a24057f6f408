/*
 * Runs the Kakao OAuth authorize step as a route extension. It takes a JWT from the query string
 * or a Bearer header and verifies it, answering 401 when the token is missing or invalid. In the
 * community edition it checks the user's existing credentials against the connection limit and
 * answers 402 when access is refused. It then loads the Kakao app config (503 if absent), stores a
 * PendingAuth in OAuthRoutes keyed by a fresh state nonce, and redirects to Kakao with that state
 * or a relay token wrapping it.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.Edition2
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry

/**
 * Kakao OAuth authorize 본체 — JWT auth + community guard + OAuth redirect build.
 *
 * `?token={jwt}` 쿼리 또는 `Authorization: Bearer {jwt}` 헤더 모두 허용.
 */
class KakaoAuthorizeHandler(
    private val defaultScope: String,
) {
    /** 경로 GET → PipelineContext 확장 */
    suspend fun PipelineContext<Unit, ApplicationCall>.runPipeline() {
        // Quick authentication - token in query param OR Authorization header
        val queryToken = call.request.queryParameters["token"]
        // removePrefix strips only an exact "Bearer " prefix; any other scheme text stays in the
        // token and then fails verification.
        val headerToken = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        // If both are present, the query token wins over the header.
        val token = queryToken ?: headerToken

        if (token.isNullOrBlank()) {
            call.respond(
                HttpStatusCode.Unauthorized,
                ApiResponse.error<Unit>(
                    ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)")
                )
            )
            return
        }

        // Every verification or claim error, such as expiry or a bad signature, becomes a blank
        // userId, so the single blank check below covers all of them.
        val (userId, projectId) = try {
            val jwt = JwtVerifierHolder.verifier().verify(token)
            (jwt.getClaim("userId").asString() ?: "") to jwt.getClaim("projectId").asLong()
        } catch (_: Exception) { "" to null }

        if (userId.isBlank()) {
            call.respond(
                HttpStatusCode.Unauthorized,
                ApiResponse.error<Unit>(ApiError("INVALID_TOKEN", "Token invalid or expired"))
            )
            return
        }

        // Community edition: Kakao OAuth count limit check
        if (Edition2.isCommunityEdition()) {
            val cr = ServiceRegistry.credentialRepository
            if (cr != null) {
                // A userId that is not numeric falls back to owner 1 for the credential lookup.
                val uid = userId.toLongOrNull() ?: 1L
                val existingIds = cr.list(ownerUserId = uid, projectId = null)
                    .map { it.serviceType.name }
                // The names of existing service types are passed in, so the limit is judged
                // against the connections this owner already has.
                val result = CommunityLimits.checkConnectionAccess("KAKAO", existingIds)
                if (!result.allowed) {
                    call.respondText(
                        result.message,
                        status = HttpStatusCode(402, "Payment Required")
                    )
                    return
                }
            }
        }

        // Kakao app config — client_id empty → 503 (config 누락).
        val kakaoConfig = ServiceRegistry.metaStore.loadOAuthAppConfig("kakao")
        val clientId = kakaoConfig?.clientId
        // A config row with a blank clientId is treated the same as a missing row.
        if (kakaoConfig == null || clientId.isNullOrBlank()) {
            call.respondText("Kakao OAuth 미설정 — Settings → Admin 안 Kakao OAuth app config 등록 의무 (soltemex_meta DB).", status = HttpStatusCode.ServiceUnavailable)
            return
        }
        val redirectUri = kakaoConfig.redirectUri

        // Clean expired auth states
        OAuthRoutes.cleanup()

        // A scope request parameter overrides the default given to the constructor.
        val scope = call.parameters["scope"] ?: defaultScope
        val generated = OAuthRoutes.generateState()

        // relay 모드면 URL 의 state 를 nonce + customer callback 을 담은 토큰으로 교체.
        val stateForUrl = if (OAuthRoutes.isRelayRequest(redirectUri)) {
            // If no callback can be resolved, the URL is built from the local scheme, host and
            // port.
            val customerCallback = OAuthRoutes.resolveCallbackUrl(call, "/api/v2/oauth/kakao/callback")
                ?: "${call.request.local.scheme}://${call.request.local.serverHost}:${call.request.local.serverPort}/api/v2/oauth/kakao/callback"
            val token = OAuthRoutes.buildState(generated, customerCallback)
            println("[OAUTH-KAKAO] relay mode → customer=$customerCallback")
            token
        } else {
            generated
        }

        // Save pending auth — keyed by the generated state (nonce); redirectUri 도 저장.
        OAuthRoutes.pendingAuths[generated] = PendingAuth(
            userId = userId,
            projectId = projectId,
            scope = scope,
            redirectUri = redirectUri,
        )

        // Build Kakao OAuth URL
        val authUrl = buildString {
            append("https://kauth.kakao.com/oauth/authorize?")
            // Every query value is URL-encoded; the trailing ampersands join the parameters, and
            // state comes last without one.
            append("client_id=${clientId.encodeURLParameter()}&")
            append("redirect_uri=${redirectUri.encodeURLParameter()}&")
            append("response_type=code&")
            append("scope=${scope.encodeURLParameter()}&")
            append("state=${stateForUrl.encodeURLParameter()}")
        }

        // Only the first eight characters of the state are logged.
        println("[OAUTH-KAKAO] /authorize → state=${generated.take(8)}... user=$userId scopes=$scope relay=${OAuthRoutes.isRelayRequest(redirectUri)}")

        call.respondRedirect(authUrl)
    }
}
