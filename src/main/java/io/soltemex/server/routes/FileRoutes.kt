/*
 * Registers the session file endpoints on a Ktor route, wrapping all but the download endpoint in
 * an authenticate block that accepts either JWT or API-key credentials. Most endpoints pass the
 * call to handlers referenced by name, while the copy endpoint is written inline. Copy runs its
 * checks in a fixed order (request fields, session ownership, sandbox lookup, path containment,
 * source existence, destination conflict, self-nesting) and at the first failure responds with an
 * error and returns. Only after every check passes does it touch the filesystem, replying with the
 * destination relative to the sandbox root.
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
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.sandbox.SandboxInfo
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.FileOperationResponse
import io.soltemex.server.dto.session.FileRenameRequest
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.copyRecursively

/**
 * File Routes
 *
 * File operations inside a session's sandbox.
 * Returns 404 when no sandbox exists for the session.
 */
internal object FileRoutes {

    /**
     * Attaches every endpoint to the given route; only the download route is added directly to it
     * rather than inside the authenticated scope.
     */
    fun defineRoutes(route: Route) {
        // FirstSuccessful lets a request through if either provider authenticates it, so a caller
        // needs only one kind of credential.
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            /** GET /files — file tree list */
            get("/files", fileListHandler)

            /** GET /files/read — read file content */
            get("/files/read") { readSessionFile() }

            /** POST /files/write — write file content */
            post("/files/write") { FileWriteHandler().handle(this, it) }

            /** POST /files/upload — file upload */
            post("/files/upload") { uploadSessionFile(it) }

            /** POST /files/create — create file or directory */
            post("/files/create", FileCreateHandler)

            /** POST /files/rename — rename file or directory */
            post("/files/rename", fileRenameHandler)

            /** POST /files/delete — delete file or directory */
            post("/files/delete") { with(FileDeleteHandler()) { handleDeleteRequest() } }

            /** POST /files/move — move to directory */
            post("/files/move") { handle(this) }

            /** POST /files/copy — copy to destination */
            post("/files/copy") {
                val principal = call.principal<io.soltemex.server.config.UserPrincipal>()!!
                val id = call.parameters["id"]!!
                // The rename request body is reused for copy: oldPath names the source and newPath
                // the destination.
                val req = call.receive<FileRenameRequest>()

                // Blank or whitespace-only paths are rejected with 400 before any session or
                // filesystem lookup.
                if (req.oldPath.isBlank() || req.newPath.isBlank()) {
                    call.respond(HttpStatusCode.BadRequest,
                        ApiResponse.error(ApiError(code = "MISSING_PATH", message = "Both oldPath and newPath are required")))
                    return@post
                }

                // Ownership is checked before the sandbox lookup, so a non-owner gets 403 whether
                // or not a sandbox exists.
                if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, id)) {
                    call.respond(HttpStatusCode.Forbidden,
                        ApiResponse.error(ApiError(code = "FORBIDDEN", message = "Not session owner")))
                    return@post
                }

                val info = getSandbox(principal.userId, id)
                if (info == null) {
                    call.respond(HttpStatusCode.NotFound,
                        ApiResponse.error(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
                    return@post
                }

                // A null from getSandboxPath for either path is answered as a path outside the
                // sandbox.
                val source = getSandboxPath(info, id, req.oldPath)
                val dest = getSandboxPath(info, id, req.newPath)
                if (source == null || dest == null) {
                    call.respond(HttpStatusCode.Forbidden,
                        ApiResponse.error(ApiError(code = "PATH_ESCAPE", message = "Path outside sandbox")))
                    return@post
                }
                if (!Files.exists(source)) {
                    call.respond(HttpStatusCode.NotFound,
                        ApiResponse.error(ApiError(code = "NOT_FOUND", message = "Source not found: ${req.oldPath}")))
                    return@post
                }

                // An existing directory as destination receives the source under its own name:
                // copying a/b.txt to docs gives docs/b.txt; otherwise dest is the exact target.
                val destPath = if (Files.isDirectory(dest)) dest.resolve(source.fileName) else dest
                // Copy never overwrites; an existing target yields 409.
                if (Files.exists(destPath)) {
                    call.respond(HttpStatusCode.Conflict,
                        ApiResponse.error(ApiError(code = "ALREADY_EXISTS", message = "Destination already exists")))
                    return@post
                }

                // A directory cannot be copied into itself or into one of its own subdirectories.
                if (Files.isDirectory(source) &&
                    destPath.toAbsolutePath().normalize().startsWith(source.toAbsolutePath().normalize())) {
                    // Copying dir src to src/sub resolves to src/sub/src, which starts with src
                    // and is refused; Path.startsWith compares whole name elements, so src2 does
                    // not match src.
                    call.respond(HttpStatusCode.BadRequest,
                        ApiResponse.error(ApiError(code = "INVALID_DESTINATION", message = "Cannot copy a directory into itself")))
                    return@post
                }

                // Missing parent directories are created so a copy to a new nested path succeeds.
                destPath.parent?.let { Files.createDirectories(it) }
                if (Files.isDirectory(source)) {
                    // Directories are copied with their full tree, while single files go through
                    // Files.copy.
                    source.toFile().copyRecursively(destPath.toFile())
                } else {
                    Files.copy(source, destPath)
                }

                // With root /sb and target /sb/docs/b.txt this yields docs/b.txt; backslashes
                // become slashes so responses use one separator.
                val relativePath = info.path.relativize(destPath).toString().replace('\\', '/')
                call.respond(HttpStatusCode.Created,
                    ApiResponse.success(FileOperationResponse(path = relativePath, success = true)))
            }

            /** POST /exec — command execution */
            route("/exec") { execRoute() }
        }

        /** GET /files/download — file download (outside the authenticate block) */
        route.get("/files/download") { SandboxFileRoute.handle(call) }
    }
}
