/*
 * Starts a Microsoft OAuth sign-in. A token is read from the query or the bearer header and
 * verified to get a user and an optional project. In community edition, the user's existing
 * connections must permit another one. The stored Microsoft app config, the chosen scope and a
 * fresh state are then used to record a PendingAuth in OAuthRoutes' shared map, and the browser is
 * redirected to Microsoft's authorize URL. Each failed check ends the call early with a 401, 402
 * or 503 response.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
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
 * Microsoft OAuth authorize handler: verifies the caller's token, checks community edition limits,
 * stores the pending authorization and redirects to the Microsoft login page.
 */
class MicrosoftAuthorizeHandler(
    private val defaultScope: String,
) {
    suspend fun runHandler(
        pipelineContext: PipelineContext<Unit, ApplicationCall>,
        subject: Unit,
    ) {
        val call = pipelineContext.context
        // Token comes from ?token= first, then from the Authorization: Bearer header
        val queryToken = call.request.queryParameters["token"]
        val authHeader = call.request.headers["Authorization"]
        // removePrefix strips only the exact "Bearer " text, so a header in any other form is used
        // whole after trimming.
        val bearer = if (authHeader != null) authHeader.removePrefix("Bearer ").trim() else null
        // A query token wins even when an Authorization header is also present.
        val token = queryToken ?: bearer
        if (token.isNullOrBlank()) {
            return call.respond(
                HttpStatusCode.Unauthorized,
                ApiResponse.error<Unit>(ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)"))
            )
        }

        // Any verification failure yields a blank userId
        val (userId, projectId) = try {
            val jwtVerifier = JwtVerifierHolder.verifier()
            val decoded = jwtVerifier.verify(token)
            // A missing or non-string userId claim becomes "", which the blank check below rejects
            // just like a failed verification.
            val userId = decoded.getClaim("userId").asString() ?: ""
            // projectId stays null when the claim is absent, and the pending entry then carries no
            // project.
            val projectId = decoded.getClaim("projectId").asLong()

            Pair(userId, projectId)
        } catch (e: Exception) {
            Pair("", null)
        }
        if (userId.isBlank()) {
            return call.respond(
                HttpStatusCode.Unauthorized,
                ApiResponse.error<Unit>(ApiError("INVALID_TOKEN", "Token invalid or expired"))
            )
        }
        // Community edition: the user's connected platforms decide whether a new Microsoft
        // connection is allowed; otherwise 402 Payment Required with a plain-text message.
        if (Edition2.isCommunityEdition()) {
            val credentialRepository = ServiceRegistry.credentialRepository
            if (credentialRepository != null) {
                // A userId that is not numeric, such as "abc", is looked up as owner 1.
                val ownerId = (userId.toLongOrNull() ?: 1L)
                val connections = credentialRepository.list(ownerId, null)
                val platforms = connections.map { it.serviceType.name }
                val decision = CommunityLimits.checkConnectionAccess("OAUTH_MICROSOFT", platforms)
                if (!decision.allowed) {
                    // Unlike the other failures, this response is plain text from the decision
                    // rather than an ApiResponse body.
                    call.respondText(decision.message, status = HttpStatusCode(402, "Payment Required"))
                    return
                }
            }
        }
        // Only the stored app config is used
        val connectionConfig = ServiceRegistry.metaStore.loadOAuthAppConfig("microsoft")
        val clientId = connectionConfig?.clientId
        if (connectionConfig == null || clientId.isNullOrBlank()) {
            return call.respondText("Microsoft OAuth 미설정 — Settings → Admin 안 Microsoft OAuth app config 등록 의무 (soltemex_meta DB).", status = HttpStatusCode.ServiceUnavailable)
        }
        val redirectUri = connectionConfig.redirectUri

        // Old pending entries are cleared before the new one is added below.
        OAuthRoutes.cleanup()
        // Requested scope is used as given, falling back to the default scope
        val scope = call.parameters["scope"] ?: defaultScope
        val state = OAuthRoutes.generateState()

        // In relay mode the state sent to Microsoft wraps the raw state together with this
        // server's own callback URL. Otherwise the raw state is sent unchanged.
        val stateForAuthUrl = run {
            val relayRequest = OAuthRoutes.isRelayRequest(redirectUri)
            if (relayRequest) {
                val originRedirectUri = OAuthRoutes.resolveCallbackUrl(call, "/api/v2/oauth/microsoft/callback") ?: run {
                    val scheme = call.request.local.scheme
                    val host = call.request.local.serverHost
                    val port = call.request.local.serverPort
                    "$scheme://$host:$port/api/v2/oauth/microsoft/callback"
                }
                val relayed = OAuthRoutes.buildState(state, originRedirectUri)
                println("[OAUTH-MICROSOFT] relay mode → customer=$originRedirectUri")
                relayed
            } else state
        }

        // The entry is keyed by the raw state, not stateForAuthUrl, and keeps the stored
        // redirectUri that the authorize URL also sends.
        OAuthRoutes.getPendingAuths()[state] = PendingAuth(userId = userId, projectId = projectId, scope = scope, redirectUri = redirectUri)

        val authUrl = buildString {
            append("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?")
            // Every value taken from config or the request is URL-encoded, while the fixed
            // parameters are written literally.
            append("client_id=").append(clientId.encodeURLParameter()).append("&")
            append("redirect_uri=").append(redirectUri.encodeURLParameter()).append("&")
            append("response_type=code&")
            append("scope=").append(scope.encodeURLParameter()).append("&")
            append("response_mode=query&")
            append("prompt=consent&")
            append("state=").append(stateForAuthUrl.encodeURLParameter())
        }
        // The log shows only the first 8 characters of the state and the scope's length.
        println("[OAUTH-MICROSOFT] /authorize → state=${state.take(8)}... user=$userId scopes=${scope.length}c relay=${OAuthRoutes.isRelayRequest(redirectUri)}")
        call.respondRedirect(authUrl)
    }
}
