/*
 * Writes inline text to a path inside a session's sandbox on behalf of an authenticated user. The
 * handler reads the principal and session id and parses the body. It then checks, in order, for a
 * blank path, session ownership, an existing sandbox and a path that resolves inside that sandbox,
 * and answers 400, 403, 404 or 403 at the first check that fails. Only after every check passes
 * does it create parent directories, write the file and return the path and byte size.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

import java.nio.file.Files

import kotlin.io.path.writeText
import kotlin.reflect.typeOf
import io.soltemex.server.dto.session.FileWriteRequest
import io.soltemex.server.dto.session.FileWriteResponse

// ─────────────────────────────────────────────────────────────
// FileWriteHandler — 지정 경로에 파일 쓰기 (인라인 텍스트)
// ─────────────────────────────────────────────────────────────

/**
 * 세션 샌드박스 안의 파일 쓰기 라우트 핸들러.
 */
internal class FileWriteHandler {

    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>, Unit: Unit) {
        val call = ctx.call
        // Both `!!` assume the route is behind authentication and has an `id` path parameter; if
        // either is missing, this throws instead of sending a response.
        val principal = call.principal<UserPrincipal>()!!
        val sessionId = call.parameters["id"]!!

        // A null body raises the same exception type used for bodies that cannot be converted,
        // rather than getting a response from this handler.
        val request = call.receiveNullable<FileWriteRequest>()
            ?: throw CannotTransformContentToTypeException(
                typeOf<FileWriteRequest>()
            )

        if (request.path.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                ApiError("MISSING_PATH", "File path is required")
            ))
            return
        }

        // Ownership is checked before the sandbox lookup, so a non-owner gets 403 and never learns
        // whether a sandbox exists.
        if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError("FORBIDDEN", "Not session owner")
            ))
            return
        }

        val sandbox = getSandbox(principal.userId, sessionId)
        if (sandbox == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(
                ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")
            ))
            return
        }

        val resolved = getSandboxPath(sandbox, sessionId, request.path)
        // A null result from getSandboxPath is treated as an escape attempt and answered as
        // PATH_ESCAPE.
        if (resolved == null) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError("PATH_ESCAPE", "Path outside sandbox")
            ))
            return
        }

        // Creating the parent directories lets the request name a nested path whose directories do
        // not exist yet.
        resolved.parent?.let { Files.createDirectories(it) }
        // writeText writes UTF-8 and replaces any existing file content.
        resolved.writeText(request.content)

        // The size is counted in bytes on disk, not characters; for example, the text "é" reports
        // 2.
        val size = Files.size(resolved)

        call.respond(ApiResponse.success(
            FileWriteResponse(path = request.path, size = size)
        ))
    }
}
