package io.soltemex.server

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.bearer
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.websocket.WebSockets
import io.soltemex.auth.AuthMethod
import io.soltemex.server.config.JwtAuthConfigurer
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.configure
import io.soltemex.server.config.installCors
import io.soltemex.server.config.installStatusPages
import io.soltemex.server.registry.RegistryBootstrap
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.config.installContentNegotiation

/*
 * Soltemex 서버 시작점.
 *
 * 환경변수:
 * - SOLTEMEX_PORT: HTTP 포트 (기본 8777)
 * - SOLTEMEX_PLATFORM_DB_URL: 플랫폼 DB — 없으면 ~/.soltemex/db 의 로컬 H2 파일
 */

/** Netty로 API 서버를 띄운다. */
fun main() {
    val port = System.getenv("SOLTEMEX_PORT")?.toIntOrNull() ?: 8777
    embeddedServer(Netty, port = port, module = Application::module).start(wait = true)
}

/**
 * 플러그인 설치 → 인증 → 서비스 등록 → 라우트 구성.
 * [dbUrl]: 플랫폼 DB (기본: SOLTEMEX_PLATFORM_DB_URL) — 없으면 ~/.soltemex/db 의 로컬 H2 파일.
 */
fun Application.module(dbUrl: String? = System.getenv("SOLTEMEX_PLATFORM_DB_URL")) {
    installContentNegotiation(this)
    installCors(this)
    installStatusPages()
    install(WebSockets)

    install(Authentication) {
        jwt("auth-jwt") {
            JwtAuthConfigurer.configure(this)
        }
        // API 키: "Authorization: Bearer <key>" — 키는 발급된 프로젝트 하나에 묶인다
        bearer("auth-apikey") {
            authenticate { credential ->
                val store = ServiceRegistry.platformStore ?: return@authenticate null
                val key = store.findApiKey(credential.token) ?: return@authenticate null
                val roles = if (store.findUser(key.userId)?.isAdmin == true) listOf("admin") else listOf("user")
                UserPrincipal(key.userId.toString(), roles, projectId = key.projectId, authType = AuthMethod.API_KEY)
            }
        }
    }

    // 서비스 등록: 저장소·LLM·백그라운드 작업 (DB 설정이 없으면 로컬 H2 파일)
    RegistryBootstrap.start(dbUrl)
    environment.monitor.subscribe(ApplicationStopped) { RegistryBootstrap.stop() }

    configure(this)
}
