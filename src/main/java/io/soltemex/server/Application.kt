package io.soltemex.server

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.websocket.WebSockets
import io.soltemex.server.config.JwtAuthConfigurer
import io.soltemex.server.config.installCors
import io.soltemex.server.config.installStatusPages
import io.soltemex.server.config.install as installContentNegotiation

/*
 * Soltemex 서버 시작점.
 *
 * 환경변수:
 * - SOLTEMEX_PORT: HTTP 포트 (기본 8777)
 */

/** Netty로 API 서버를 띄운다. */
fun main() {
    val port = System.getenv("SOLTEMEX_PORT")?.toIntOrNull() ?: 8777
    embeddedServer(Netty, port = port, module = Application::module).start(wait = true)
}

/** 플러그인 설치 → 인증 → 서비스 등록 → 라우트 구성 */
fun Application.module() {
    installContentNegotiation(this)
    installCors(this)
    installStatusPages()
    install(WebSockets)

    install(Authentication) {
        jwt("auth-jwt") {
            JwtAuthConfigurer.configure(this)
        }
    }
}
