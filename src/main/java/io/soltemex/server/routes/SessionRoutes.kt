/*
 * Serves the session HTTP and WebSocket endpoints, plus shared helpers that map a session's
 * relative paths onto its sandbox on disk. File handlers such as the rename handler call
 * getSandbox first. getSandbox loads stored mounts once per sandbox/session pair, then looks up or
 * creates the user's sandbox home. getSandboxPath then chooses between a mount root, the session
 * directory and the sandbox root, and returns null for anything that normalizes outside its root.
 * The terminal WebSocket authenticates with a query token, replays buffered output, then runs an
 * IO coroutine that pumps terminal output to the socket while the main loop feeds incoming frames
 * to the terminal. resolveService keeps a process-wide cache keyed by user id whose entries expire
 * after 30 seconds.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.util.pipeline.PipelineContext
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.soltemex.execution.PathResolver
import io.soltemex.governor.TaskSlot
import io.soltemex.platform.store.PlatformStore
import io.soltemex.sandbox.SandboxInfo
import io.soltemex.sandbox.SwissKnifeContextRegistry
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.FileOperationResponse
import io.soltemex.server.dto.session.FileRenameRequest
import io.soltemex.server.dto.session.SessionResponse
import io.soltemex.server.dto.session.TaskSummaryDto
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig
import io.soltemex.server.session.SessionMetadata
import io.soltemex.server.terminal.TerminalManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Renames a file inside the sandbox of the session given by the "id" parameter.
 */
internal val fileRenameHandler: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = renameFile@{
    val call = context
    // The non-null assertions throw if the call did not pass authentication or the route has no
    // {id} segment. A missing body is raised as a content-transformation failure rather than left
    // as a null request.
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"]!!
    val request = call.receiveNullable<FileRenameRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<FileRenameRequest>())

    // Request shape is validated before ownership, so a malformed body gets 400 whoever sends it.
    if (request.oldPath.isBlank() || request.newPath.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.of(ApiError("MISSING_PATH", "Both oldPath and newPath are required")))
        return@renameFile
    }

    // Ownership is checked before getSandbox, because getSandbox may create a sandbox home as a
    // side effect.
    if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.of(ApiError("FORBIDDEN", "Not session owner")))
        return@renameFile
    }

    // The user id is passed as the sandbox id, so the sandbox belongs to the user and the session
    // id only steers lookup and path choice.
    val sandbox = getSandbox(principal.userId, sessionId)
    if (sandbox == null) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.of(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
        return@renameFile
    }

    // Both paths go through the same resolution rules, but existence changes the outcome. Renaming
    // "a.txt" to "b.txt" when a.txt exists only at the sandbox root moves it from root/a.txt to
    // sessions/{id}/b.txt, because a path that exists nowhere prefers the session directory.
    val source = getSandboxPath(sandbox, sessionId, request.oldPath)
    val dest = getSandboxPath(sandbox, sessionId, request.newPath)

    if (source == null || dest == null) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.of(ApiError("PATH_ESCAPE", "Path outside sandbox")))
        return@renameFile
    }

    if (!Files.exists(source)) {
        call.respond(HttpStatusCode.NotFound, ApiResponse.of(ApiError("NOT_FOUND", "Source not found: ${request.oldPath}")))
        return@renameFile
    }

    // Files.move without options fails when the target exists, so this check turns that case into
    // a 409.
    if (Files.exists(dest)) {
        call.respond(HttpStatusCode.Conflict, ApiResponse.of(ApiError("ALREADY_EXISTS", "Destination already exists: ${request.newPath}")))
        return@renameFile
    }

    // Missing parent directories are created, so a move to "sub/new.txt" works even when "sub"
    // does not exist yet.
    dest.parent?.let { Files.createDirectories(it) }
    Files.move(source, dest)

    call.respond(
        ApiResponse.of(FileOperationResponse(path = request.newPath, success = true))
    )
}

/** resolveService 결과 TTL 캐시 (30초) */
private val SERVICE_CACHE = ConcurrentHashMap<Long, PoolEntry<ResolvedLlmConfig?>>()
/**
 * An entry stored at t=1000 ms is served until t=30999 and re-resolved at t=31000.
 */
private const val SERVICE_CACHE_TTL_MS = 30_000L

val lastAccessTimes = ConcurrentHashMap<String, Long>()
private const val ACCESS_TTL_MS = 30_000L

// ── MIME 매핑 ──

/** MIME 타입 → 파일 확장자 매핑 */
private val MIME_TO_EXT = mapOf(
    "text/plain" to "txt",
    "text/markdown" to "md",
    "text/csv" to "csv",
    "text/html" to "html",
    "text/xml" to "xml",
    "application/xml" to "xml",
    "application/json" to "json",
    "application/yaml" to "yaml",
    "text/yaml" to "yaml",
    "text/x-yaml" to "yaml",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
    "application/vnd.hancom.hwp" to "hwp",
    "application/x-hwp" to "hwp",
    "application/haansofthwp" to "hwp",
    "application/x-hwpx" to "hwpx",
    "application/vnd.hancom.hwpx" to "hwpx",
    "text/tab-separated-values" to "tsv",
    "application/epub+zip" to "epub"
)

/**
 * Known types use the table. Anything else takes the text after the last slash, cut to 8
 * characters: "image/png" gives "png", "application/octet-stream" gives "octet-st", and a value
 * with no slash is truncated whole.
 */
fun mimeExtension(mime: String): String =
    MIME_TO_EXT[mime] ?: mime.substringAfterLast('/').take(8)

// ── 공통 헬퍼 ──

/** TTL 캐시를 통한 LLM 설정 해소 (실패 시 null) */
fun resolveService(userId: Long?, store: PlatformStore): ResolvedLlmConfig? {
    // A null user id shares cache key 0 with user 0, while the original nullable id is still what
    // gets passed to the resolver.
    val id = userId ?: 0L
    val now = System.currentTimeMillis()
    val cached = SERVICE_CACHE[id]
    if (cached != null && now - cached.timestamp < SERVICE_CACHE_TTL_MS) {
        return cached.value
    }
    // A failed resolution is cached as null too, so it is not retried until that entry's 30
    // seconds are up.
    val resolved = try {
        LlmKeyResolver.resolveConfig(null, userId, store)
    } catch (_: Exception) {
        null
    }
    // Concurrent misses may each resolve, and the last write to the map wins.
    SERVICE_CACHE[id] = PoolEntry(resolved, now)
    return resolved
}

/** SessionMetadata → SessionResponse 변환 */
fun SessionMetadata.toSessionResponse(): SessionResponse = SessionResponse(
    id = sessionId,
    title = title,
    model = color,
    messageCount = ServiceRegistry.sessionManager.findSession(sessionId)?.history?.size ?: 0,
    createdAt = createdAt,
    updatedAt = lastActiveAt,
    projectId = projectId
)

/** TaskSlot → TaskSummaryDto 변환 */
fun TaskSlot.toTaskSummary(): TaskSummaryDto {
    // filledSlots and totalSlots are counts, not contents, and slotValues is copied with toMap so
    // the DTO holds a snapshot of the map.
    val draft = draftSpec
    return TaskSummaryDto(
        id = id,
        label = label,
        status = status.name,
        taskType = draft.taskType?.name,
        taskTypeDisplayName = draft.taskType?.displayName,
        targetPath = draft.targetPath,
        hasTargetPath = draft.targetPath != null,
        isRisky = draft.isRisky,
        filledSlots = draft.filledSlots.size,
        totalSlots = draft.requiredSlots.size,
        historySize = context.history.size,
        createdAt = createdAt,
        slotValues = context.slotValues.toMap()
    )
}

/**
 * 인라인 토큰 인증 확인 (WebSocket 등에서 사용)
 *
 * @param token JWT 토큰 (Bearer 접두사 없이)
 * @return UserPrincipal or null
 */
fun authenticateToken(token: String): UserPrincipal? {
    return verifyToken(token)
}

private fun verifyToken(token: String): UserPrincipal? {
    // A blank token is rejected without calling the verifier. The terminal route passes "" when
    // the token query parameter is absent.
    if (token.isBlank()) return null
    return try {
        val jwt = JwtVerifierHolder.verifier().verify(token)
        // A token that verifies but lacks a string userId claim is still rejected.
        val userId = jwt.getClaim("userId").asString() ?: return null
        // When the roles claim is absent, the principal gets the single role "user".
        val roles = jwt.getClaim("roles").asList(String::class.java) ?: listOf("user")
        UserPrincipal(userId = userId, roles = roles)
    } catch (e: Exception) {
        null
    }
}

/**
 * sandbox ID + 세션 ID로 sandbox 정보 가져오기
 * (없으면 세션 ID로 사용자 등록 후 재조회, 그래도 없으면 새로 생성)
 */
fun getSandbox(sandboxId: String, sessionId: String): SandboxInfo? {
    // 0. 처음 쓰일 때 (재시작 뒤 포함) 저장된 마운트를 PathResolver 마운트 테이블에 올린다
    if (!PathResolver.isMountsLoaded(sandboxId, sessionId)) {
        // Mount sync runs only for numeric ids with a configured store.
        val store = ServiceRegistry.platformStore
        if (store != null && sandboxId.toLongOrNull() != null) FileBrowseRoutes.syncMounts(store, UserPrincipal(sandboxId, emptyList()))
        // The pair is marked loaded even when no sync ran, so the attempt happens at most once per
        // sandbox/session pair.
        PathResolver.markMountsLoaded(sandboxId, sessionId)
    }

    // 1. 직접 조회
    ServiceRegistry.sandboxManager.getUserHome(sandboxId)?.let { return it }

    // 2. 세션 ID로 사용자 등록 후 재조회
    ServiceRegistry.sandboxManager.findSession(sandboxId, sessionId)?.let { return it }

    // 3. 그래도 없으면 새로 생성
    return ServiceRegistry.sandboxManager.getUserHome(sandboxId)
        ?: ServiceRegistry.sandboxManager.getOrCreateUserHome(sandboxId, sessionId)
}

/**
 * Sandbox 파일 접근 경로 결정
 *
 * 지원하는 경로 형식:
 * - mounts/{mountName}/path → PathResolver 마운트 테이블 참조
 * - projects/xxx 등 sandbox 루트 직접 경로 → sandbox.path/xxx
 * - tmp/xxx, scripts/xxx → sandbox.path/xxx
 * - (빈 문자열) → sandbox.path (sandbox 루트)
 * - 일반 경로 → 세션 디렉토리 또는 sandbox 루트 탐색
 *
 * 보안: sandbox 또는 마운트 임계 경계 밖 접근 시도를 차단합니다.
 */
fun getSandboxPath(sandbox: SandboxInfo, sessionId: String, relativePath: String): Path? {
    // 경로 정규화: 선행 / 제거, 백슬래시를 슬래시로 변환
    val cleanPath = relativePath.replace("\\", "/").removePrefix("/")

    // 빈 경로 → sandbox 루트 반환
    if (cleanPath.isBlank()) {
        // A blank or slash-only path, such as "/" after prefix removal, resolves to the sandbox
        // root itself.
        return sandbox.path
    }

    // 1. mounts/ 경로: 정규 마운트 테이블 참조
    val mountMatch = Regex("^mounts/([^/]+)(/.*)?$").matchEntire(cleanPath)
    // The regex needs an alias after "mounts/", so a bare "mounts" falls through to the general
    // path rules.
    if (mountMatch != null) {
        val mountAlias = mountMatch.groupValues[1]
        val subPath = mountMatch.groupValues[2].removePrefix("/")
        val mappings = PathResolver.getMounts(sandbox.userId)
        val key = PathResolver.resolveMountAlias(sandbox.userId, mountAlias)
        // An unknown alias returns null, which callers treat the same as an escape attempt.
        val mountRoot = key?.let { mappings[it] } ?: return null
        val resolved = if (subPath.isBlank()) Path.of(mountRoot) else Path.of(mountRoot).resolve(subPath)
        val normalized = resolved.toAbsolutePath().normalize()
        // Path.startsWith compares whole components. With root /data/m, subPath "../x" normalizes
        // to /data/x and is rejected, and /data/mx would not count as inside either.
        if (!normalized.startsWith(Path.of(mountRoot).toAbsolutePath().normalize())) return null
        return normalized
    }

    // 2. 일반 경로: 세션 디렉토리 → sandbox 루트 순으로 탐색
    val sessionDir = sandbox.path.resolve("sessions").resolve(sessionId)
    // Normalizing folds "..". For "../../a", sessions/s1/../../a becomes root/a, which is outside
    // the session directory but inside the sandbox.
    val sessionPath = sessionDir.resolve(cleanPath).normalize()
    val userHomePath = sandbox.path.resolve(cleanPath).normalize()

    // Security Boundary 체크: 두 경로 모두 각각의 루트 하위인지 확인
    val sessionInside = sessionPath.startsWith(sessionDir)
    val sandboxInside = userHomePath.startsWith(sandbox.path)

    // 표준 접근 영역(tmp/, scripts/, projects/) → sandbox 루트 직접 경로 우선
    val isStandardArea = Regex("^(tmp|scripts|projects)(/|$)").containsMatchIn(cleanPath)

    // Order decides the target. Standard areas always go to the root. Otherwise an existing
    // session file wins, then an existing root file, and a path that exists nowhere goes to the
    // session directory. For example, "notes.md" present only at the root resolves to
    // root/notes.md.
    return when {
        isStandardArea && sandboxInside -> userHomePath
        sessionInside && Files.exists(sessionPath) -> sessionPath
        sandboxInside && Files.exists(userHomePath) -> userHomePath
        sessionInside -> sessionPath
        sandboxInside -> userHomePath
        else -> null  // 보안 위반!
    }
}


// ============================================================
// Shared utility functions
// ============================================================

/**
 * Path를 SandboxFileEntry로 변환
 */
internal fun getFileEntry(basePath: Path, file: Path): SandboxFileEntry {
    // The result is basePath-relative with forward slashes. A file outside basePath would yield
    // ".." segments.
    val relativePath = basePath.relativize(file).toString().replace('\\', '/')
    // Directories and other non-regular files report size 0.
    val size = if (Files.isRegularFile(file)) Files.size(file) else 0L
    // The timestamp is an ISO-8601 instant string, or empty if attributes cannot be read.
    val lastModified = try {
        Files.getLastModifiedTime(file).toInstant().toString()
    } catch (e: Exception) {
        ""
    }

    return SandboxFileEntry(
        name = file.fileName.toString(),
        path = relativePath,
        size = size,
        sizeFormatted = formatFileSize(size),
        isDirectory = Files.isDirectory(file),
        lastModified = lastModified
    )
}

/**
 * Units step by 1024, so 1023 gives "1023 B" and 1536 gives "1.5 KB". String.format uses the
 * default locale, so the decimal separator can differ.
 */
internal fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}

// ── 라우트 등록 ──
/**
 * 세션 라우트 등록
 *
 * 세션 터미널 WebSocket 라우트
 * - /sessions/{id}/terminal → WebSocket 터미널 접속
 */
object SessionRoutes {
/**
 * The two "/sessions/{id}" blocks attach to the same routing node, one adding the terminal socket
 * and one the file routes.
 */
fun registerRoutes(route: Route) {
    route.route("/sessions") {
        sessionRoutes()
    }
    route.route("/sessions/{id}") {
        webSocket("/terminal") {
            // A missing token becomes "", which verifyToken rejects at once.
            val token = call.request.queryParameters["token"] ?: ""

            val principal = authenticateToken(token)
            if (principal == null) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                return@webSocket
            }

            val sessionId = call.parameters["id"]!!
            // Different "tid" values let one session hold several terminals, and the default is
            // "main".
            val terminalId = call.request.queryParameters["tid"] ?: "main"

            ServiceRegistry.sessionManager.findSession(sessionId)
            // The socket is closed with a policy-violation reason instead of an HTTP status,
            // because the upgrade has already happened.
            if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not session owner"))
                return@webSocket
            }

            // The session context's working directory is preferred. The sandbox path is used only
            // when there is no context.
            val sessionCtx = SwissKnifeContextRegistry.get(sessionId)
            val workDir = sessionCtx?.workingDir ?: run {
                val sandbox = ServiceRegistry.sandboxManager.getUserHome(principal.userId)
                    ?: ServiceRegistry.sandboxManager.getOrCreateSession(principal.userId, sessionId)
                sandbox.path
            }

            // If the terminal cannot be opened, the client gets a JSON error message before the
            // close frame.
            val terminal = try {
                ServiceRegistry.terminalManager.openTerminal(sessionId, terminalId, workDir)
            } catch (e: Exception) {
                send(Frame.Text(
                    Json.encodeToString(TerminalMessage(type = "error", message = "Failed to create terminal: ${e.message}"))
                ))
                close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "Terminal creation failed"))
                return@webSocket
            }

            println("[TERMINAL-WS] Connected: session=$sessionId, terminal=$terminalId, user=${principal.userId}")

            // Up to the last 100 buffered lines are replayed, so a reconnecting client sees recent
            // output.
            val initial = terminal.lineBuffer.lastLines(100)
            if (initial.isNotBlank()) {
                send(Frame.Text(Json.encodeToString(TerminalMessage(type = "output", data = initial))))
            }

            // 터미널 출력을 WebSocket으로 전달
            val outputJob = launch(Dispatchers.IO) {
                val buf = ByteArray(4096)
                try {
                    while (isActive && terminal.isAlive()) {
                        // read blocks for up to 4096 bytes on the IO dispatcher, and -1 at end of
                        // stream ends the loop.
                        val bytesRead = terminal.inputStream.read(buf)
                        if (bytesRead <= 0) break
                        val text = String(buf, 0, bytesRead, Charsets.UTF_8)
                        // Output is recorded in the line buffer as well as sent, which is what
                        // feeds later replays.
                        terminal.lineBuffer.appendText(text)
                        send(Frame.Text(Json.encodeToString(TerminalMessage(type = "output", data = text))))
                    }
                } catch (_: Exception) {
                }
                // The exit message is sent only when the job was not cancelled, meaning the
                // terminal ended rather than the client leaving. Its exit code is always 0.
                if (isActive) {
                    try {
                        send(Frame.Text(Json.encodeToString(TerminalMessage(type = "exit", exitCode = 0))))
                    } catch (_: Exception) {
                    }
                }
            }

            try {
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> {
                            val text = frame.readText()
                            try {
                                // JSON messages of type "input" and "resize" are acted on; other
                                // types are ignored. Missing cols or rows fall back to the manager
                                // defaults.
                                val msg = Json.decodeFromString<TerminalMessage>(text)
                                when (msg.type) {
                                    "input" -> msg.data?.let { terminal.writeText(it) }
                                    "resize" -> terminal.resize(msg.cols ?: TerminalManager.DEFAULT_COLUMNS, msg.rows ?: TerminalManager.DEFAULT_ROWS)
                                }
                            } catch (_: Exception) {
                                // Text that does not parse as a terminal message is written to the
                                // terminal verbatim.
                                terminal.writeText(text)
                            }
                        }
                        is Frame.Binary -> {
                            // Binary frames go to the terminal as raw bytes, without a JSON
                            // envelope.
                            terminal.writeBytes(frame.readBytes())
                        }
                        else -> {}
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Cancelling in finally stops the output pump however the incoming loop ends,
                // whether by client close or by error.
                outputJob.cancel()
                println("[TERMINAL-WS] Disconnected: session=$sessionId, terminal=$terminalId")
            }
        }
    }
    route.route("/sessions/{id}") {
        FileRoutes.defineRoutes(this)
    }
    route.route("/projects/{projectId}/sessions") {
        projectSessionRoutes()
    }
    route.historyRoute()
    route.sessionStatisticsRoute()
}

/** /sessions — 세션 생성, 채팅, 취소, 텍스트 추출 */
private fun Route.sessionRoutes() {
    // Either a JWT or an API key is accepted, and the first provider that authenticates is used.
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
        // Each request builds a fresh handler instance, so handlers keep no state between calls.
        post { CreateSessionHandler().create(this, it) }
        post("/{id}/chat") { handle() }
        post("/{id}/cancel") { SessionCancelHandler().handleCancel(this) }
        post("/{id}/upload-text") { TextFileUploadHandler().runUpload(this) }
    }
}

/** /projects/{projectId}/sessions — 프로젝트 단위 세션 목록과 생성 */
private fun Route.projectSessionRoutes() {
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
        // Project-scoped listing and creation use the same two authentication providers as the
        // session routes.
        get { with(ListSessionsLambda()) { create() } }
        post { with(CreateSessionLambda()) { create() } }
    }
}
}
