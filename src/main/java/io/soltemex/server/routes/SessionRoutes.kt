package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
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
import kotlin.reflect.typeOf

/**
 * Renames a file inside the sandbox of the session given by the "id" parameter.
 */
@Suppress("unused")
private val invokeTyped: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = renameFile@{
    val call = context
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"]!!
    val request = call.receiveNullable<FileRenameRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<FileRenameRequest>())

    // isBlank also rejects paths made only of whitespace.
    if (request.oldPath.isBlank() || request.newPath.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.of(ApiError("MISSING_PATH", "Both oldPath and newPath are required")))
        return@renameFile
    }

    // Ownership is checked before the sandbox lookup, so a non-owner gets 403 whether or not a
    // sandbox exists.
    if (!ServiceRegistry.sessionManager().isOwner(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.of(ApiError("FORBIDDEN", "Not session owner")))
        return@renameFile
    }

    val sandbox = getSandbox(principal.userId, sessionId)
    if (sandbox == null) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.of(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
        return@renameFile
    }

    val source = getSandboxPath(sandbox, sessionId, request.oldPath)
    val dest = getSandboxPath(sandbox, sessionId, request.newPath)

    // A null from getSandboxPath for either path is answered as PATH_ESCAPE, so nothing is touched
    // unless both resolve inside the sandbox.
    if (source == null || dest == null) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.of(ApiError("PATH_ESCAPE", "Path outside sandbox")))
        return@renameFile
    }

    if (!Files.exists(source)) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.of(ApiError("NOT_FOUND", "Source not found: ${request.oldPath}")))
        return@renameFile
    }

    // An existing destination is rejected with 409, so the move never overwrites a file.
    if (Files.exists(dest)) {
        call.respond(HttpStatusCode.Conflict, ApiResponse.of(ApiError("ALREADY_EXISTS", "Destination already exists: ${request.newPath}")))
        return@renameFile
    }

    // Files.move does not create missing parents, so a rename into a new subfolder needs them made
    // first.
    dest.parent?.let { Files.createDirectories(it) }
    Files.move(source, dest)

    call.respond(
        ApiResponse.of(FileOperationResponse(path = request.newPath, success = true))
    )
}
