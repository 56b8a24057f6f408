/*
 * Configures a Ktor JWT provider. Tokens are first checked by the verifier from JwtVerifierHolder.
 * validate then turns the userId and roles claims into a UserPrincipal, and challenge answers
 * failed authentication with a 401 JSON body.
 */
package io.soltemex.server.config

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTAuthenticationProvider
import io.ktor.server.response.respond
import io.soltemex.auth.AuthMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JWT 인증 설정기 — JWT Authentication Provider 설정
 */
object JwtAuthConfigurer {

    fun configure(config: JWTAuthenticationProvider.Config) {

        // 서명 검증기
        val verifier = JwtVerifierHolder.verifier()
        config.verifier(verifier)

        // userId 클레임이 있으면 Principal 생성 (roles 없으면 "user")
        config.validate { credential ->
            val userId = credential.payload.getClaim("userId").asString()
            // When the roles claim is absent, the principal gets the single role "user".
            val roles = credential.payload.getClaim("roles").asList(String::class.java)
                ?: listOf("user")
            if (userId != null) {
                UserPrincipal(userId, roles, authType = AuthMethod.JWT)
            } else {
                // Returning null rejects the credential, so a correctly signed token without
                // userId still ends in the challenge below.
                null
            }
        }

        // 토큰 없을 경우
        config.challenge { _, _ ->
            call.respond(
                HttpStatusCode.Unauthorized,
                buildJsonObject {
                    // The body is always {"success":false,"error":"Unauthorized","message":"Valid
                    // JWT token required"}, whatever the cause of the failure.
                    put("success", false)
                    put("error", "Unauthorized")
                    put("message", "Valid JWT token required")
                }
            )
        }
    }
}
