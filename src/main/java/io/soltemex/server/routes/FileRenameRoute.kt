/*
 * Renames or moves a file inside a session's sandbox for an authenticated user. The handler checks
 * the request body, confirms the caller owns the session, finds the sandbox and resolves both
 * paths against it. It then refuses a missing source or an occupied destination before it moves
 * anything. Each failed check sends an error with its own status and returns early, so the move
 * runs only after every check has passed.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.sandbox.SandboxInfo
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.FileOperationResponse
import io.soltemex.server.dto.session.FileRenameRequest
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import kotlin.reflect.typeOf

suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.context
    val principal = call.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"]!!
    // A null body is not answered here; it is turned into the content-transformation exception
    // instead.
    val body = call.receiveNullable<FileRenameRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<FileRenameRequest>())

    // This blank-path check runs before the ownership check, so an empty path gets 400 even for a
    // session the caller does not own.
    if (body.oldPath.isBlank() || body.newPath.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiResponse.error(ApiError("MISSING_PATH", "Both oldPath and newPath are required")))
        return
    }

    if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Not session owner")))
        return
    }

    val sandbox: SandboxInfo? = getSandbox(principal.userId, sessionId)
    if (sandbox == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiResponse.error(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
        return
    }

    val resolvedOldPath = getSandboxPath(sandbox, sessionId, body.oldPath)
    val resolvedNewPath = getSandboxPath(sandbox, sessionId, body.newPath)
    // A null from either resolution is reported as a path outside the sandbox.
    if (resolvedOldPath == null || resolvedNewPath == null) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiResponse.error(ApiError("PATH_ESCAPE", "Path outside sandbox")))
        return
    }
    if (!Files.exists(resolvedOldPath)) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiResponse.error(ApiError("NOT_FOUND", "Source not found: ${body.oldPath}")))
        return
    }

    // Moving onto an existing directory places the source inside it
    val resolvedDestinationPath = if (Files.isDirectory(resolvedNewPath)) {
        // For example, moving "a/b.txt" onto the existing directory "docs" gives the destination
        // "docs/b.txt".
        resolvedNewPath.resolve(resolvedOldPath.fileName)
    } else {
        resolvedNewPath
    }

    // The check uses the final destination, so an existing file there gets 409 instead of being
    // overwritten.
    if (Files.exists(resolvedDestinationPath)) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ApiResponse.error(ApiError("ALREADY_EXISTS", "Destination already exists")))
        return
    }

    // Missing parent directories are created first, so moving to "x/y/z.txt" works even when "x"
    // does not exist yet.
    resolvedDestinationPath.parent?.let { parent -> Files.createDirectories(parent) }
    Files.move(resolvedOldPath, resolvedDestinationPath)

    // The reported path is relative to the sandbox root, with backslashes changed to forward
    // slashes, so "docs\b.txt" becomes "docs/b.txt".
    call.respond(
        ApiResponse.success(
            FileOperationResponse(
                sandbox.path.relativize(resolvedDestinationPath).toString().replace('\\', '/'),
                true,
            ),
        ),
    )
}
