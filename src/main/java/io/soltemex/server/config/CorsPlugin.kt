package io.soltemex.server.config

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS

/**
 * CORS 설정
 *
 * 개발 모드: 모든 origin 허용
 * 프로덕션: CORS_ALLOWED_HOSTS 환경변수의 호스트만 허용
 */
fun installCors(application: Application) {
    application.install(CORS) {

        allowMethod(HttpMethod.Options)
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Put)
        allowMethod(HttpMethod.Delete)
        allowMethod(HttpMethod.Patch)

        allowHeader(HttpHeaders.Authorization)
        allowHeader(HttpHeaders.ContentType)
        allowHeader(HttpHeaders.Accept)
        allowHeader("X-API-Key")

        allowCredentials = true

        // 프로덕션: CORS_ALLOWED_HOSTS(쉼표 구분)의 호스트만 허용, 없으면 허용 호스트 없음
        if (System.getenv("SOLTEMEX_ENV") != "production") {
            anyHost() // 개발 모드만 전체 허용
        } else {
            val allowedHosts = System.getenv("CORS_ALLOWED_HOSTS")?.split(",") ?: emptyList()
            allowedHosts.forEach { host -> allowHost(host.trim()) }
        }
    }
}
