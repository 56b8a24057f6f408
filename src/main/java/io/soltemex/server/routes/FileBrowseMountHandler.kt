/*
 * Registers a directory as a sandbox mount for the authenticated user over HTTP. handleMount runs
 * a fixed chain of checks: store readiness, a non-blank path, an existing directory, and not a
 * system-protected path. The first failed check ends the request with its own status and error
 * code, in a language chosen by FileBrowseRoutes.isKorean. Once all checks pass, it writes the
 * mount through PlatformStore and calls FileBrowseRoutes.syncMounts before answering 201.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.MountRequest
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * File Browse 마운트 등록 핸들러
 *
 * 사용자가 마운트 경로를 등록할 수 있도록 합니다.
 * 경로 검증을 수행하여 존재하지 않거나 디렉토리가 아닌 경로는 거부합니다.
 */
class FileBrowseMountHandler {
    suspend fun handleMount(call: ApplicationCall) {
        // A null platformStore means startup has not finished, so the handler answers 503
        // NOT_READY before reading the body.
        val store: PlatformStore = ServiceRegistry.platformStore ?: run {
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                ApiResponse.error<Unit>(
                    ApiError(
                        "NOT_READY",
                        if (FileBrowseRoutes.isKorean(call)) "서버 초기화 중입니다" else "Server is initializing"
                    )
                )
            )
            return
        }
        // This must run on an authenticated route, because a missing UserPrincipal throws here
        // instead of producing an error response.
        val principal = call.principal<UserPrincipal>()!!

        val request = call.receive<MountRequest>()
        // isBlank also rejects input that is only whitespace, so "   " gets 400 INVALID_PATH.
        if (request.sourcePath.isBlank()) {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.error<Unit>(
                    ApiError(
                        "INVALID_PATH",
                        if (FileBrowseRoutes.isKorean(call)) "경로가 비어 있습니다" else "Path is empty"
                    )
                )
            )
            return
        }

        // 경로 검증: 존재 + 디렉토리
        val path = Path.of(request.sourcePath)
        // A relative path resolves against the server's working directory. A missing path and a
        // regular file both get 400 PATH_NOT_FOUND, which echoes the input.
        if (!Files.exists(path) || !Files.isDirectory(path)) {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiResponse.error<Unit>(
                    ApiError(
                        "PATH_NOT_FOUND",
                        if (FileBrowseRoutes.isKorean(call))
                            "경로가 존재하지 않거나 디렉토리가 아닙니다: ${request.sourcePath}"
                        else
                            "Path does not exist or is not a directory: ${request.sourcePath}"
                    )
                )
            )
            return
        }

        // 시스템 보호 경로 차단
        val sandboxManager = ServiceRegistry.sandboxManager
        // This runs after the existence check, so a nonexistent protected path gets 400
        // PATH_NOT_FOUND rather than 403.
        if (sandboxManager.isProtectedPath(path)) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiResponse.error<Unit>(
                    ApiError(
                        "PROTECTED_PATH",
                        if (FileBrowseRoutes.isKorean(call))
                            "시스템 보호 경로는 마운트할 수 없습니다"
                        else
                            "System-protected paths cannot be mounted"
                    )
                )
            )
            return
        }

        try {
            // A non-numeric userId makes toLong throw inside the try, which ends as 500
            // INTERNAL_ERROR. The stored path is the trimmed input.
            val mount = store.createSandboxMount(
                userId = principal.userId.toLong(),
                sourcePath = request.sourcePath.trim(),
                label = request.label
            )

            // 마운트 변경 후 동기화
            FileBrowseRoutes.syncMounts(store, principal)

            // syncMounts runs before this line, so an exception from it is caught below and
            // reported as an error even though the mount was already created.
            call.respond(HttpStatusCode.Created, ApiResponse.success(mount))
        } catch (e: Exception) {
            // UNIQUE constraint 위반 → 중복
            val isDuplicate = e.message?.contains("Duplicate", ignoreCase = true) == true
                    || e.message?.contains("Unique index or primary key violation", ignoreCase = true) == true
            // Duplicates are recognised only by the message text: "Duplicate" or "Unique index or
            // primary key violation", ignoring case.
            if (isDuplicate) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiResponse.error<Unit>(
                        ApiError(
                            "DUPLICATE",
                            if (FileBrowseRoutes.isKorean(call))
                                "같은 경로의 마운트가 이미 존재합니다"
                            else
                                "A mount with the same path already exists"
                        )
                    )
                )
            } else {
                // The exception's own message is sent when present; the localized text is used
                // only when it is null.
                call.respond(
                    HttpStatusCode.InternalServerError,
                    ApiResponse.error<Unit>(
                        ApiError(
                            "INTERNAL_ERROR",
                            e.message ?: if (FileBrowseRoutes.isKorean(call)) "마운트 생성 실패" else "Failed to create mount"
                        )
                    )
                )
            }
        }
    }
}
