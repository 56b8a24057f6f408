/*
 * Serves as a Ktor pipeline interceptor that creates a file or directory in a session's sandbox
 * for the authenticated user. It reads the principal, the `id` path parameter and a
 * `FileCreateRequest` body, then runs its checks in a fixed order: blank path, session ownership,
 * sandbox lookup, path resolution, existing entry. Each failed check sends an error `ApiResponse`
 * and returns early, so nothing is written. Only after every check passes does it touch the file
 * system and answer 201 Created.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineInterceptor
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.FileCreateRequest
import io.soltemex.server.dto.session.FileOperationResponse
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.reflect.typeOf
import kotlin.text.Charsets

/**
 * File Create Handler
 *
 * Creates a file or directory inside the sandbox of the session given by the `id` parameter.
 *
 * ## Request Body
 * ```json
 * {
 *   "path": "src/NewClass.kt",
 *   "isDirectory": false,
 *   "content": "class NewClass {}"
 * }
 * ```
 */
internal val FileCreateHandler: PipelineInterceptor<Unit, ApplicationCall> = handler@{
    val call = context
    // The `!!` relies on this handler being installed under an authentication block that always
    // supplies a `UserPrincipal`.
    val principal = call.authentication.principal<UserPrincipal>()!!

    val sessionId = call.parameters["id"]!!
    // A null body is raised as the same exception type Ktor uses for a body it cannot convert, so
    // it is reported like a malformed body.
    val request = call.receiveNullable<FileCreateRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<FileCreateRequest>())

    // ── Validate path parameter ─────────────────────────────────────
    if (request.path.isBlank()) {
        // `isBlank` also rejects whitespace-only paths such as "  ", so they never reach path
        // resolution.
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError(
            code = "MISSING_PATH",
            message = "Path is required"
        )))
        return@handler
    }

    // ── Ownership check ─────────────────────────────────────────────
    if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
        // Ownership is checked before the sandbox is looked up, so a caller who does not own the
        // session gets 403, never a 404.
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(
            code = "FORBIDDEN",
            message = "Not session owner"
        )))
        return@handler
    }

    // ── Get sandbox ─────────────────────────────────────────────────
    val sandbox = getSandbox(principal.userId, sessionId)
    if (sandbox == null) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError(
            code = "SANDBOX_NOT_FOUND",
            message = "No sandbox for this session"
        )))
        return@handler
    }

    // ── Resolve and validate path ───────────────────────────────────
    val resolvedPath = getSandboxPath(sandbox, sessionId, request.path)
    if (resolvedPath == null) {
        // A null result from `getSandboxPath` is always answered as a path outside the sandbox.
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(
            code = "PATH_ESCAPE",
            message = "Path outside sandbox"
        )))
        return@handler
    }

    // ── Check if already exists ─────────────────────────────────────
    if (Files.exists(resolvedPath)) {
        // An existing file or directory gives 409, and the entry is never overwritten.
        call.respond(HttpStatusCode.Conflict, ApiResponse.error(ApiError(
            code = "ALREADY_EXISTS",
            message = "Path already exists: ${request.path}"
        )))
        return@handler
    }

    // ── Create file or directory ────────────────────────────────────
    if (request.isDirectory) {
        // `createDirectories` also creates any missing parent directories.
        Files.createDirectories(resolvedPath)
    } else {
        // The parent is null only for a path with no parent element, and then no directories are
        // created.
        resolvedPath.parent?.let { Files.createDirectories(it) }
        // A missing `content` creates an empty file.
        val content = request.content ?: ""
        resolvedPath.writeText(content, Charsets.UTF_8)
    }

    // The response echoes `request.path` exactly as sent, not the resolved sandbox path.
    call.respond(HttpStatusCode.Created, ApiResponse.success(FileOperationResponse(
        path = request.path,
        success = true
    )))
}
