package io.soltemex.server.config

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import java.security.SecureRandom
import java.util.Base64
import java.util.Date

/**
 * JWT 서명 키와 검증기 보관소.
 *
 * 서명 키는 SOLTEMEX_JWT_SECRET 환경변수에서 읽고, 없으면 프로세스마다 무작위로 만든다
 * (그 경우 재시작하면 이전 토큰은 무효가 된다).
 */
object JwtVerifierHolder {

    private const val ISSUER = "soltemex"

    /** 토큰 유효 기간: 7일 */
    private const val TOKEN_TTL_MS = 7L * 24 * 60 * 60 * 1000

    private val algorithm: Algorithm by lazy {
        val secret = System.getenv("SOLTEMEX_JWT_SECRET")?.takeIf { it.isNotBlank() }
            ?: Base64.getEncoder().encodeToString(ByteArray(48).also { SecureRandom().nextBytes(it) })
        Algorithm.HMAC256(secret)
    }

    private val jwtVerifier: JWTVerifier by lazy {
        JWT.require(algorithm).withIssuer(ISSUER).build()
    }

    /** 서명·발급자·만료를 검사하는 검증기 */
    fun verifier(): JWTVerifier = jwtVerifier

    /** userId와 roles 클레임을 담은 서명된 토큰 발급 */
    fun generateToken(userId: String, roles: List<String>): String {
        val now = System.currentTimeMillis()
        return JWT.create()
            .withIssuer(ISSUER)
            .withClaim("userId", userId)
            .withClaim("roles", roles)
            .withIssuedAt(Date(now))
            .withExpiresAt(Date(now + TOKEN_TTL_MS))
            .sign(algorithm)
    }
}
