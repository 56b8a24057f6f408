/*
 * Deletes a file or directory inside a session's sandbox. The request goes through a fixed chain
 * of checks: blank path, session ownership, sandbox lookup, path resolution, existence and sandbox
 * root. The first check that fails sends its error and returns. Only after every check passes is
 * the target removed and a FileOperationResponse sent.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

import java.nio.file.Files
import io.soltemex.server.dto.session.FileDeleteRequest
import io.soltemex.server.dto.session.FileOperationResponse

/**
 * File Delete Handler
 *
 * 파일/디렉토리 삭제
 */
internal class FileDeleteHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.handleDeleteRequest() {
        // These non-null assertions throw if no UserPrincipal was set or the route has no id
        // parameter, so the handler must sit under an authenticated route with an id segment.
        val principal = call.principal<UserPrincipal>()!!
        val sessionId = call.parameters["id"]!!

        val request = call.receive<FileDeleteRequest>()
        // A path of only spaces also gets 400 MISSING_PATH, before any session or filesystem work.
        if (request.path.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error(
                ApiError(code = "MISSING_PATH", message = "Path is required")
            ))
            return
        }

        // Authorization check
        if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError(code = "FORBIDDEN", message = "Not session owner")
            ))
            return
        }

        // Get sandbox
        val sandbox = getSandbox(principal.userId, sessionId)
        if (sandbox == null) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(
                ApiError(code = "SANDBOX_NOT_FOUND", message = "No sandbox for this session")
            ))
            return
        }

        // Security: Path traversal check
        val targetPath = getSandboxPath(sandbox, sessionId, request.path)
        // A null from getSandboxPath is answered as a path outside the sandbox.
        if (targetPath == null) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError(code = "PATH_ESCAPE", message = "Path outside sandbox")
            ))
            return
        }

        if (!Files.exists(targetPath)) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.error(
                ApiError(code = "NOT_FOUND", message = "Path not found: ${request.path}")
            ))
            return
        }

        // Don't allow deleting the sandbox root itself
        if (targetPath == sandbox.path) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.error(
                ApiError(code = "FORBIDDEN", message = "Cannot delete sandbox root")
            ))
            return
        }

        // Delete
        val deleted = if (Files.isDirectory(targetPath)) {
            // deleteRecursively keeps going past entries it cannot remove and returns false, which
            // becomes success = false rather than an error status.
            targetPath.toFile().deleteRecursively()
        } else {
            // Files.delete throws on failure instead of returning a flag, so a failed file
            // deletion never reaches the response below.
            Files.delete(targetPath)
            true
        }

        call.respond(ApiResponse.success(
            FileOperationResponse(path = request.path, success = deleted)
        ))
    }
}
