package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.execution.PathResolver
import io.soltemex.sandbox.SandboxInfo
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * sandbox ID + 세션 ID로 sandbox 정보 가져오기
 * (없으면 세션 ID로 사용자 등록 후 재조회, 그래도 없으면 새로 생성)
 */
private fun resolveSandbox(sandboxId: String, sessionId: String): SandboxInfo? {
    // 1. 직접 조회
    ServiceRegistry.sandboxManager.getUserHome(sandboxId)?.let { return it }

    // 2. 세션 ID로 사용자 등록 후 재조회
    ServiceRegistry.userManager.register(sessionId)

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
private fun resolvePath(sandbox: SandboxInfo, sessionId: String, relativePath: String): Path? {
    // 경로 정규화: 선행 / 제거, 백슬래시를 슬래시로 변환
    val cleanPath = relativePath.replace("\\", "/").removePrefix("/")

    // 빈 경로 → sandbox 루트 반환
    if (cleanPath.isBlank()) {
        // A blank path, or a bare "/" that becomes blank after prefix removal, maps to the sandbox
        // root itself.
        return sandbox.path
    }

    // 1. mounts/ 경로: 정규 마운트 테이블 참조
    val mountMatch = Regex("^mounts/([^/]+)(/.*)?$").matchEntire(cleanPath)
    if (mountMatch != null) {
        val mountAlias = mountMatch.groupValues[1]
        val subPath = mountMatch.groupValues[2].removePrefix("/")
        val mappings = PathResolver.getMounts(sandbox.userId)
        val key = PathResolver.resolveMountAlias(sandbox.userId, mountAlias)
        // Returns null when the alias is unknown or has no entry in the mount table.
        val mountRoot = key?.let { mappings[it] } ?: return null
        val resolved = if (subPath.isBlank()) Path.of(mountRoot) else Path.of(mountRoot).resolve(subPath)
        val normalized = resolved.toAbsolutePath().normalize()
        // The sub-path may hold "..", so it is rejected unless its normalized form stays under the
        // mount root. Path.startsWith compares whole name segments, so a root of /data does not
        // match /data2.
        if (!normalized.startsWith(Path.of(mountRoot).toAbsolutePath().normalize())) return null
        return normalized
    }

    // 2. 일반 경로: 세션 디렉토리 → sandbox 루트 순으로 탐색
    val sessionDir = sandbox.path.resolve("sessions").resolve(sessionId)
    // normalize() collapses "..", so the checks below see where the path really points.
    val sessionPath = sessionDir.resolve(cleanPath).normalize()
    val userHomePath = sandbox.path.resolve(cleanPath).normalize()

    // Security Boundary 체크: 두 경로 모두 각각의 루트 하위인지 확인
    val sessionInside = sessionPath.startsWith(sessionDir)
    val sandboxInside = userHomePath.startsWith(sandbox.path)

    // 표준 접근 영역(tmp/, scripts/, projects/) → sandbox 루트 직접 경로 우선
    val isStandardArea = Regex("^(tmp|scripts|projects)(/|$)").containsMatchIn(cleanPath)

    // Order matters. Standard areas always resolve to the sandbox root. Otherwise an existing
    // session file beats an existing root file. When neither exists, the session path is preferred
    // for new files.
    return when {
        isStandardArea && sandboxInside -> userHomePath
        sessionInside && Files.exists(sessionPath) -> sessionPath
        sandboxInside && Files.exists(userHomePath) -> userHomePath
        sessionInside -> sessionPath
        sandboxInside -> userHomePath
        else -> null  // 보안 위반!
    }
}

fun registerRoutes(route: Route) {
    route.route("/sessions/{id}") {
        FileRoutes.defineRoutes(this)
    }
}

// ============================================================
// Shared utility functions
// ============================================================

/**
 * Path를 SandboxFileEntry로 변환
 */
private fun toFileEntry(basePath: Path, file: Path): SandboxFileEntry {
    // Separators are converted so entry paths use '/' on every OS.
    val relativePath = basePath.relativize(file).toString().replace('\\', '/')
    // Directories report a size of 0.
    val size = if (Files.isRegularFile(file)) Files.size(file) else 0L
    // An unreadable timestamp leaves the field blank instead of failing the entry.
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
 * 1536 gives "1.5 KB". The "%.1f" format follows the default locale, so the decimal separator may
 * be a comma.
 */
private fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}
