package io.soltemex.server.routes

import io.soltemex.server.dto.session.FileUploadResponse
import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

import java.nio.file.Files

/**
 * 사용자가 올린 파일을 세션 Sandbox 에 격리 주입한다.
 * multipart `file` 필드 1개 + 선택적 `path` 필드(샌드박스 기준 상대 디렉토리, 빈 값 = 루트).
 * 클라이언트가 보낸 파일명은 신뢰할 수 없으므로 여기서 베이스네임 sanitization + 샌드박스 경계 재검증 + 크기 상한을 건다.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.uploadSessionFile(subject: Unit) {
    val call = context
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"]!!

    if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Not session owner")))
        return
    }
    // 샌드박스가 이미 만들어져 있어야 한다 — 업로드로 생성하지 않는다.
    val sandboxDir = getSandbox(principal.userId, sessionId) ?: run {
        call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
        return
    }

    // 업로드 크기 상한 50MB — 코드 상수.
    val maxFileSize = 50L * 1024 * 1024

    var targetDir = ""                    // `path` (선택) — 사용자가 선택한 대상 폴더. 상대 경로.
    var rawFileName: String? = null
    var data: ByteArray? = null           // 비었거나 상한을 넘으면 null 로 남는다

    call.receive<MultiPartData>().forEachPart { part ->
        when (part) {
            is PartData.FormItem -> if (part.name == "path") targetDir = part.value
            is PartData.FileItem -> if (part.name == "file") {
                rawFileName = part.originalFileName
                // 상한 + 1 바이트까지만 읽는다 — 넘는 part 는 끝까지 메모리에 올리지 않고 상한 초과로 판정 (나머지는 dispose 가 버린다).
                val bytes = part.streamProvider().readNBytes((maxFileSize + 1).toInt())
                // A later `file` part overwrites an earlier one, so the last one decides. An empty
                // or over-limit part leaves data null even if an earlier part was valid.
                data = if (bytes.isEmpty() || bytes.size > maxFileSize) null else bytes
            }
            else -> {}
        }
        // Each part is disposed, whether it was used or not.
        part.dispose()
    }

    if (data == null || rawFileName == null) {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_UPLOAD", "Empty / oversized file (limit ${maxFileSize / 1024 / 1024} MB)")))
        return
    }

    // 베이스네임만 — 클라이언트가 디렉토리를 섞어 보낼 수 없다.
    val baseName = rawFileName!!.replace("\\", "/").substringAfterLast('/').take(255)
    if (baseName.isBlank() || baseName == "." || baseName == "..") {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("INVALID_NAME", "Invalid filename")))
        return
    }

    // 대상 경로 = 대상 폴더 + 베이스네임.
    val normalizedDir = targetDir.replace("\\", "/").trim('/').trim()
    val relPath = if (normalizedDir.isEmpty()) baseName else "$normalizedDir/$baseName"

    val target = getSandboxPath(sandboxDir, sessionId, relPath) ?: run { // 샌드박스 밖을 가리키면 null
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("PATH_ESCAPE", "Path outside sandbox")))
        return
    }
    // Folders named in `path` may not exist yet, so they are created before writing.
    target.parent?.let { Files.createDirectories(it) }
    // With the default open options an existing file of the same name is overwritten.
    Files.write(target, data!!)

    call.respond(ApiResponse.success(FileUploadResponse(relativePath = relPath, name = baseName, size = Files.size(target))))
}
