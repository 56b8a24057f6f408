/*
 * Ktor handler that returns the text of one file in a session's sandbox, running checks in a fixed
 * order: path given, caller owns the session, sandbox exists, path resolves inside the sandbox,
 * target is a regular file, size is at most 2MB. Each failed check sends its own error status and
 * returns at once.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.session.FileReadResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.io.path.readText
import java.nio.file.Files

/**
 * 세션의 샌드박스 파일 내용 읽기
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.readSessionFile() {
    val userId = call.authentication.principal<UserPrincipal>()!!.userId
    val sessionId = call.parameters["id"]!!
    val filePath = call.request.queryParameters["path"]

    // Missing, empty or whitespace-only values all get 400.
    if (filePath.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error(ApiError("MISSING_PATH", "Query parameter 'path' is required"))
        )
        return
    }

    // 소유권 검증
    val sessionManager = ServiceRegistry.sessionManager
    // Ownership is checked before the sandbox lookup, so a non-owner gets 403 whatever the sandbox
    // state.
    if (!sessionManager.isOwnedBy(userId, sessionId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error(ApiError("FORBIDDEN", "Not session owner"))
        )
        return
    }

    // 샌드박스 조회
    val sandbox = getSandbox(userId, sessionId)
    if (sandbox == null) {
        call.respond(
            HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session"))
        )
        return
    }

    // 경로 보안 검증 (Path Escape 방지)
    val resolvedPath = getSandboxPath(sandbox, sessionId, filePath)
    // A null from getSandboxPath is always reported as PATH_ESCAPE.
    if (resolvedPath == null) {
        call.respond(
            HttpStatusCode.Forbidden,
            ApiResponse.error(ApiError("PATH_ESCAPE", "Path outside sandbox"))
        )
        return
    }

    // 파일 존재 확인
    if (!Files.exists(resolvedPath) || !Files.isRegularFile(resolvedPath)) {
        call.respond(
            HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("FILE_NOT_FOUND", "File not found: $filePath"))
        )
        return
    }

    // 파일 크기 제한 (최대 2MB)
    val maxFileSize = 2L * 1024 * 1024
    val fileSize = Files.size(resolvedPath)
    if (fileSize > maxFileSize) {
        call.respond(
            HttpStatusCode.PayloadTooLarge,
            ApiResponse.error(
                ApiError(
                    "FILE_TOO_LARGE",
                    "File exceeds 2MB limit (${formatFileSize(fileSize)})"
                )
            )
        )
        return
    }

    // Reads the whole file into memory as UTF-8, Kotlin's default for readText, only after the
    // size check.
    val content = resolvedPath.readText()

    // No status is given, so this responds 200 and returns the raw requested path.
    call.respond(
        ApiResponse.success(
            FileReadResponse(
                content = content,
                path = filePath,
                size = fileSize
            )
        )
    )
}
