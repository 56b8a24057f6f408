/*
 * Lists the contents of a session's sandbox for its owner. The handler checks ownership first,
 * then that a sandbox exists. A request for "mounts" is answered with a made-up list of mount
 * entries and never touches the filesystem. Any other path is resolved inside the sandbox and
 * answered as a single file or as a directory listing. For paths under "mounts/{name}", the
 * mount's physical root goes to FileWalk.toFileEntry so entries resolve against it. Responses echo
 * the raw path parameter, not the normalized one.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineInterceptor
import io.soltemex.execution.PathResolver
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import java.nio.file.Path

// ============================================================================
// Sandbox File Listing Handler
// ============================================================================

internal val fileListHandler: PipelineInterceptor<Unit, ApplicationCall> = handler@{
    // Both !! assume the route is authenticated and has an {id} segment; if not, they throw
    // instead of responding.
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"]!!
    val pathParam = call.request.queryParameters["path"] ?: ""
    // toBooleanStrictOrNull accepts only exactly "true" or "false", so "TRUE" or "1" falls back to
    // a non-recursive listing.
    val recursive = call.request.queryParameters["recursive"]?.toBooleanStrictOrNull() ?: false

    // 세션 소유권 검증
    if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Not session owner")))
        return@handler
    }

    val sandbox = getSandbox(principal.userId, sessionId)
    if (sandbox == null) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
        return@handler
    }

    // 마운트는 세그먼트 기반 path로 처리
    val mounts = PathResolver.getMounts(principal.userId)

    // path가 "mounts" 또는 "mounts/"인 경우 → 마운트 엔트리 직접 반환
    val normalizedPath = pathParam.replace("\\", "/").removePrefix("/")
    // For example, "\mounts\" becomes "mounts/" after the backslash swap and prefix removal, so it
    // matches here.
    if (normalizedPath == "mounts" || normalizedPath == "mounts/") {
        // Each mount becomes a read-only directory with size 0 and an empty timestamp, and
        // originalPath carries its physical path.
        val mountEntries = mounts.map { (name, physicalPath) ->
            SandboxFileEntry(
                name = name,
                path = "mounts/$name",
                size = 0L,
                isDirectory = true,
                lastModified = "",
                readOnly = true,
                originalPath = physicalPath
            )
        }.sortedWith(NameComparator())

        call.respond(ApiResponse.success(SandboxFilesResponse(
            path = pathParam,
            files = mountEntries,
            totalFiles = mountEntries.size
        )))
        return@handler
    }

    // 경로 탈출 방지
    val targetPath = getSandboxPath(sandbox, sessionId, pathParam)

    // A null from getSandboxPath is reported as a path escape with 403.
    if (targetPath == null) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("PATH_ESCAPE", "Path outside sandbox")))
        return@handler
    }

    if (!Files.exists(targetPath)) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("NOT_FOUND", "Path not found: $pathParam")))
        return@handler
    }

    // "mounts/{name}/..." 요청이면 ("mounts/{name}", 마운트 물리 경로), 아니면 null
    val mountRoot: Pair<String, Path>? = if (normalizedPath.startsWith("mounts/")) {
        // For "mounts/data/sub" the name is "data". An unknown name gives a null mountRoot, and
        // entries are then built without a mount root.
        val mountName = normalizedPath.removePrefix("mounts/").substringBefore("/")
        mounts[mountName]?.let { "mounts/$mountName" to Path.of(it) }
    } else {
        null
    }

    fun toFileEntry(path: Path): SandboxFileEntry = FileWalk.toFileEntry(mountRoot, sandbox, path)

    val walkEntry = PathExcluder(targetPath)

    // A regular file is answered with a one-element list, not wrapped in SandboxFilesResponse.
    if (!Files.isDirectory(targetPath)) {
        val file = toFileEntry(targetPath)
        call.respond(ApiResponse.success(listOf(file)))
        return@handler
    }

    val files = if (recursive) {
        // Sorting runs before limit, so the 500 entries kept are the first by directory-then-name
        // across the whole walk up to depth 5, not the first 500 visited.
        Files.walk(targetPath, 5).use { stream ->
            stream.filter(walkEntry)
                .map(::toFileEntry)
                .sorted(compareBy<SandboxFileEntry> { !it.isDirectory }.thenBy { it.name.lowercase() })
                .limit(500L)
                .toList()
        }
    } else {
        // The non-recursive branch applies neither walkEntry nor a size cap.
        Files.list(targetPath).use { stream ->
            stream.map(::toFileEntry)
                .sorted(compareBy<SandboxFileEntry> { !it.isDirectory }.thenBy { it.name.lowercase() })
                .toList()
        }
    }

    val finalFiles = files.toMutableList()

    // 루트 요청 시 mounts 엔트리 추가
    if (normalizedPath.isBlank() && mounts.isNotEmpty()) {
        // Index 0 puts the mounts entry ahead of the sorted items. It is added only for a blank
        // normalized path when the user has mounts, and totalFiles includes it.
        finalFiles.add(
            0,
            SandboxFileEntry(
                name = "mounts",
                path = "mounts",
                size = 0L,
                isDirectory = true,
                lastModified = "",
                readOnly = true,
                originalPath = null
            )
        )
    }

    call.respond(ApiResponse.success(SandboxFilesResponse(
        path = pathParam,
        files = finalFiles,
        totalFiles = finalFiles.size
    )))
}
