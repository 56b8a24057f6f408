/*
 * Answers a request for the authenticated user's sandbox mounts, wrapped in a success ApiResponse.
 * While ServiceRegistry has no platform store, it returns a 503 NOT_READY error instead. A private
 * helper picks the language of that error message from the Accept-Language header.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.SandboxMount
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 인증된 사용자의 샌드박스 마운트 목록을 응답한다.
 * 저장소가 아직 준비되지 않았으면 503 NOT_READY.
 */
val listSandboxMounts: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = listSandboxMounts@{
    // The store is read again on every request, so normal responses start as soon as the
    // registry's store is set.
    val store: PlatformStore? = ServiceRegistry.platformStore
    if (store == null) {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ApiResponse.error(
                ApiError(
                    "NOT_READY",
                    if (call.isKoreanRequest()) "서버 초기화 중입니다" else "Server is initializing"
                )
            )
        )
        return@listSandboxMounts
    }

    // The !! relies on this route sitting behind authentication; without a UserPrincipal the call
    // throws instead of responding.
    val principal = call.principal<UserPrincipal>()!!
    val mounts: List<SandboxMount> = store.listSandboxMounts(principal.userId.toLong())
    call.respond(ApiResponse.success(mounts))
}

// ========== Helper ==========

private fun ApplicationCall.isKoreanRequest(): Boolean {
    val acceptLanguage = request.headers["Accept-Language"] ?: return false
    // For example, "ko,en;q=0.8" matches by prefix and "en-US,ko-KR" matches by contains, but
    // "en,ko" matches neither and gets English.
    return acceptLanguage.startsWith("ko") || acceptLanguage.contains("ko-KR")
}
