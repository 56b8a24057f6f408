/*
 * Serves one file from a session's sandbox as a download. The handler checks the `path` query
 * parameter, then reads a token from `?token=` or a Bearer header. It verifies the JWT for a
 * `userId` and reads its `roles`, and requires session ownership unless the edition is Community
 * Desktop or the user is an admin. It then maps the path into the sandbox and streams the file
 * with a Content-Disposition header. Each failed check sends an `ApiResponse` error with its own
 * status and returns at once.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.soltemex.server.config.Edition2
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

/**
 * 세션 작업 파일 다운로드/열기.
 * path 형식 2가지 지원:
 *   - 상대 경로 (sessions/...): session 디렉토리 기준 해석, 없으면 sandbox 기준
 *   - 절대 경로: sandbox root 기준 해석 (보안 가드 적용)
 *
 * Authorization: Bearer 헤더 또는 ?token= 토큰 모두 지원.
 * Community Desktop: 세션 소유권 검증 건너뜀.
 */
object SandboxFileRoute {

    suspend fun handle(call: ApplicationCall) {
        // The `!!` throws if the route gives no `id` parameter.
        val sessionId = call.parameters["id"]!!

        // ?path= 파라미터 (상대 또는 절대 경로)
        val requestedPath = call.request.queryParameters["path"]

        // token 추출: Authorization 헤더 or ?token= 파라미터
        val tokenParam = call.request.queryParameters["token"]
        val authHeader = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        // `?token=` wins over the header. A header value without the "Bearer " prefix passes
        // through `removePrefix` whole, so "Bearer abc " becomes "abc" but "abc" stays "abc".
        val token = tokenParam ?: authHeader

        // The path is checked before the token, so a request missing both gets 400, not 401.
        if (requestedPath.isNullOrBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiResponse.error(ApiError("MISSING_PATH", "Query parameter 'path' is required")))
            return
        }

        if (token.isNullOrBlank()) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.error(ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)")))
            return
        }

        // 토큰 검증
        val userId = try {
            val verifier = JwtVerifierHolder.verifier()
            val decoded = verifier.verify(token)
            // A failed verification, an absent claim or a non-string claim all end up as null or
            // blank here, and so as a 401.
            decoded.getClaim("userId").asString()
        } catch (_: Exception) { null }

        if (userId.isNullOrBlank()) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.error(ApiError("INVALID_TOKEN", "Token invalid or expired")))
            return
        }

        // admin 판별
        val isCommunityDesktop = Edition2.isCommunityDesktop()
        val roles = try {
            // The token is verified again to read `roles`. Any failure or a missing claim gives an
            // empty list, so the caller is treated as a non-admin.
            JwtVerifierHolder.verifier().verify(token).getClaim("roles").asList(String::class.java) ?: emptyList()
        } catch (_: Exception) { emptyList<String>() }
        val isAdmin = roles.contains("admin")

        // 세션 소유권 검증: Community Desktop 또는 admin은 건너뜀
        if (!isCommunityDesktop && !isAdmin) {
            // Only plain users reach this check. A non-owner is refused before the sandbox is
            // looked up.
            val isOwner = ServiceRegistry.sessionManager.isOwnedBy(userId, sessionId)
            if (!isOwner) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Not session owner")))
                return
            }
        }

        // 세션의 sandbox 조회
        val sandbox = getSandbox(userId, sessionId)
        // A session with no sandbox gets 404, even when ownership was skipped above.
        if (sandbox == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.error(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
            return
        }

        // 보안 루트 (sandbox root)
        val sandboxRootReal = sandbox.path.toAbsolutePath().normalize()

        // 파일 경로 해석: 절대 vs 상대
        val filePath: java.nio.file.Path
        // Absolute input is normalized before the prefix test. `Path.startsWith` compares whole
        // name elements, so with root /data/sb the input /data/sb/../x becomes /data/x and is
        // refused, and /data/sb2/x does not match /data/sb.
        if (requestedPath.startsWith("/")) {
            // 절대 경로: 입력값 자체로 검증
            val absInput = Path.of(requestedPath).toAbsolutePath().normalize()
            if (!absInput.startsWith(sandboxRootReal)) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.error(ApiError("PATH_ESCAPE", "Path outside sandbox root")))
                return
            }
            filePath = absInput
        } else {
            // 상대 경로: session workspace 기준
            val sessionDir = sandbox.path.resolve("sessions").resolve(sessionId)
            // Relative input is first tried under sessions/<id>. With id abc, "out/r.pdf" resolves
            // to <sandbox>/sessions/abc/out/r.pdf.
            val resolved = sessionDir.resolve(requestedPath.trim().removePrefix("/")).normalize()

            // 경로 탈출 방지
            if (!resolved.startsWith(sessionDir) || !Files.exists(resolved)) {
                // sandbox 기준으로 재시도
                val legacyResolved = sandbox.path.resolve(requestedPath.trim().removePrefix("/")).normalize()
                // The fallback resolves the same text from the sandbox root, so
                // "sessions/abc/out/r.pdf" also works. A path that escapes or does not exist gets
                // 403 here, not 404.
                if (!legacyResolved.startsWith(sandbox.path) || !Files.exists(legacyResolved)) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("PATH_ESCAPE", "Path outside sandbox or not found")))
                    return
                }
                filePath = legacyResolved
            } else {
                filePath = resolved
            }
        }

        // Directories and other non-regular files are refused here with 404, after the path checks
        // have passed.
        if (!Files.exists(filePath) || !Files.isRegularFile(filePath)) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.error(ApiError("FILE_NOT_FOUND", "File not found: $requestedPath")))
            return
        }

        // Content-Type 추론
        val contentType = when (filePath.extension.lowercase()) {
            "pdf" -> ContentType("application", "pdf")
            "png" -> ContentType.Image.PNG
            "jpg", "jpeg" -> ContentType.Image.JPEG
            "gif" -> ContentType.Image.GIF
            "svg" -> ContentType("image", "svg+xml")
            "json" -> ContentType.Application.Json
            "txt", "log" -> ContentType.Text.Plain
            "csv" -> ContentType.Text.Plain
            "md" -> ContentType.Text.Plain
            "html", "htm" -> ContentType.Text.Html
            "xml" -> ContentType.Text.Xml
            "zip" -> ContentType("application", "zip")
            "js" -> ContentType("application", "javascript")
            "css" -> ContentType.Text.CSS
            // 소스 코드 → 텍스트
            "kt", "py", "sh", "yml", "yaml", "toml", "java" -> ContentType.Text.Plain
            else -> ContentType.Application.OctetStream
        }

        val fileName = filePath.fileName.toString()
        // `URLEncoder` uses form encoding, which turns spaces into "+". The "+" is swapped for
        // "%20" to suit `filename*`, so "my report.pdf" becomes "my%20report.pdf".
        val encodedFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
        // filename (레거시 ASCII) + filename* (RFC 5987 UTF-8) 이중 포맷 — 비ASCII 파일명 지원
        val asciiFileName = fileName.replace(Regex("[^\\x20-\\x7E]"), "_").replace("\"", "_")
        // The header has to be set before `respondFile`, which starts the response. Here
        // `filename` carries the ASCII form, with non-printable and non-ASCII characters and
        // quotes replaced by "_".
        call.response.header(
            HttpHeaders.ContentDisposition,
            "attachment; filename=\"$asciiFileName\"; filename*=UTF-8''$encodedFileName"
        )

        // The file is streamed from disk as-is. Every check above has already returned on failure,
        // so only a regular file under the sandbox gets here.
        call.respondFile(filePath.toFile())
    }
}
