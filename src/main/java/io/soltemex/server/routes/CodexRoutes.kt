/*
 * Registers Ktor routes under /system/codex that let admins read, save, delete and test the single
 * stored Codex CLI configuration kept in ServiceRegistry.metaStore, plus a health check open to
 * anyone. Each admin handler takes the UserPrincipal set by the auth-jwt provider, answers 403
 * unless its roles contain "admin", and only then touches the store. The test route checks the
 * binary through CodexBridgeProvider.isAvailable and then spawns it with --version through
 * tryGetCodexVersion. It records the outcome with setCodexConnected. Stored configs reach clients
 * through the private toResponse mapping.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.execution.impl.CodexBridgeProvider
import io.soltemex.platform.model.CodexConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.CodexConfigRequest
import io.soltemex.server.dto.platform.CodexConfigResponse
import io.soltemex.server.dto.platform.CodexHealthResponse
import io.soltemex.server.dto.platform.CodexTestResponse
import io.soltemex.server.registry.ServiceRegistry
import java.util.concurrent.TimeUnit

/**
 * Codex Admin 설정 API
 *
 * GET    /system/codex          — 설정 조회 (admin)
 * GET    /system/codex/health   — 브릿지 활성 여부 (공개)
 * PUT    /system/codex          — 설정 등록/갱신 (admin)
 * DELETE /system/codex          — 설정 삭제 (admin)
 * POST   /system/codex/test     — Codex CLI 실행 가능성 검증 (admin)
 */
fun Route.codexRoutes() {

    route("/system/codex") {

        /** 공개 health — 설정 존재 및 활성 여부 조회. */
        get("/health") {
            // This handler sits outside authenticate, so any caller can learn whether a config
            // exists, its active flag, last-seen time and default model.
            val cfg = ServiceRegistry.metaStore.loadCodexConfig()
            // With no stored config, both active and configured are reported as false rather than
            // as an error.
            if (cfg == null) {
                call.respond(ApiResponse.success(CodexHealthResponse(active = false, configured = false)))
                return@get
            }
            call.respond(ApiResponse.success(CodexHealthResponse(
                active = cfg.active,
                configured = true,
                lastSeen = cfg.lastSeen,
                defaultModel = cfg.defaultModel,
            )))
        }

        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            get {
                // The status is set before respond so the error envelope goes out as 403; the same
                // check is repeated in every admin handler.
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@get
                }
                val cfg = ServiceRegistry.metaStore.loadCodexConfig()
                // With nothing saved, placeholder values are returned with status 200: binary
                // "codex", the server user's home directory and zero timestamps. Nothing is
                // written to the store.
                if (cfg == null) {
                    // 설정 미존재 시 기본값 응답 (200)
                    call.respond(ApiResponse.success(CodexConfigResponse(
                        binaryPath = "codex",
                        workingDirectory = System.getProperty("user.home"),
                        defaultModel = "gpt-5.4",
                        active = false,
                        lastSeen = 0L,
                        updatedAt = 0L,
                    )))
                } else {
                    call.respond(ApiResponse.success(cfg.toResponse()))
                }
            }

            put {
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@put
                }
                val req = call.receive<CodexConfigRequest>()
                val existing = ServiceRegistry.metaStore.loadCodexConfig()
                // binaryPath and defaultModel are replaced outright, and workingDirectory falls
                // back to the home directory. Example: stored active=true, lastSeen=1000. A
                // request with active=null keeps true and 1000. active=true stamps the current
                // time, and active=false gives false but keeps lastSeen 1000.
                val config = CodexConfig(
                    binaryPath = req.binaryPath,
                    workingDirectory = req.workingDirectory ?: System.getProperty("user.home"),
                    defaultModel = req.defaultModel,
                    active = req.active ?: (existing?.active == true),
                    lastSeen = if (req.active == true) System.currentTimeMillis() else (existing?.lastSeen ?: 0L),
                )
                // updatedAt is not passed above, so the saved and echoed value is whatever
                // CodexConfig supplies.
                ServiceRegistry.metaStore.saveCodexConfig(config)
                call.respond(ApiResponse.success(config.toResponse()))
            }

            delete {
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@delete
                }
                // The reply reuses the health shape of an unconfigured system.
                ServiceRegistry.metaStore.deleteCodexConfig()
                call.response.status(HttpStatusCode.OK)
                call.respond(ApiResponse.success(CodexHealthResponse(active = false, configured = false)))
            }

            /**
             * Codex CLI 바이너리 실행 가능성 테스트.
             * body: CodexConfigRequest (binaryPath 만 쓰임).
             */
            post("/test") {
                val user = call.principal<UserPrincipal>()!!
                if ("admin" !in user.roles) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@post
                }
                val req = call.receive<CodexConfigRequest>()
                // 미지정 시 기본 바이너리 이름 "codex" 사용
                val pathToTest = req.binaryPath.ifBlank { "codex" }
                val ok = CodexBridgeProvider.isAvailable(pathToTest)
                // The binary is started a second time, for its version, only after the
                // availability check passed.
                val version = if (ok) tryGetCodexVersion(pathToTest) else null
                if (ok) {
                    // Both outcomes are stored through setCodexConnected and sent in a success
                    // envelope with status 200; callers must read the available field.
                    ServiceRegistry.metaStore.setCodexConnected(true)
                    call.respond(ApiResponse.success(CodexTestResponse(
                        available = true,
                        message = "Codex CLI OK ($pathToTest)",
                        version = version,
                    )))
                } else {
                    ServiceRegistry.metaStore.setCodexConnected(false)
                    call.respond(ApiResponse.success(CodexTestResponse(
                        available = false,
                        message = "Codex CLI '$pathToTest' 실행 불가 — Codex 설치 + PATH 확인 의무",
                    )))
                }
            }
        }
    }
}

/**
 * Runs binaryPath with --version, merging stderr into stdout, and returns the trimmed output, or
 * null if starting or reading throws. readText reads until the process closes its output, so the
 * five-second waitFor only runs after that, and the exit code is never checked.
 */
private fun tryGetCodexVersion(binaryPath: String): String? {
    return try {
        val pb = ProcessBuilder(binaryPath, "--version")
            .redirectErrorStream(true)
        val p = pb.start()
        val out = p.inputStream.bufferedReader().readText().trim()
        p.waitFor(5, TimeUnit.SECONDS)
        out
    } catch (e: Exception) {
        null
    }
}

/**
 * Copies every field one to one, including updatedAt, which the PUT handler never sets itself.
 */
private fun CodexConfig.toResponse() = CodexConfigResponse(
    binaryPath = binaryPath,
    workingDirectory = workingDirectory,
    defaultModel = defaultModel,
    active = active,
    lastSeen = lastSeen,
    updatedAt = updatedAt,
)
