package io.soltemex.sandbox

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap

/**
 * 💾 SandboxManager — 세션별 격리 폴더
 *
 * 세션마다 독립 폴더, 세션 해제 시 폴더 참조 제거.
 */
@Suppress("U2_EXEMPT_KMP: JVM only — ConcurrentHashMap")
class SandboxManager(
    sandboxRoot: Path = resolveDefaultRoot()
) {
    companion object {
        /** 환경 변수 SOLTEMEX_SANDBOX_ROOT 우선, 없으면 ~/.soltemex/sandbox — 단일 진입점 */
        fun resolveDefaultRoot(): Path {
            val envRootPath = System.getenv("SOLTEMEX_SANDBOX_ROOT")
            // A blank value counts as unset and falls back to the home directory.
            if (envRootPath.isNullOrBlank()) {
                val userHome = System.getProperty("user.home")
                return Path.of(userHome, ".soltemex", "sandbox")
            }
            return Path.of(envRootPath)
        }

        /** 레거시 세션 리셋 (아무 동작 없음, Deprecated — session isolation으로 대체) */
        @Deprecated("session isolation: use userId parameter instead")
        @JvmStatic
        fun resetLegacySession() {}

        private val systemPaths = listOf(
            "/etc", "/boot", "/dev", "/proc", "/sys", "/usr/bin", "/usr/sbin",
            "/sbin", "/bin", "/root", "/var/run", "/var/lock",
            "C:\\Windows", "C:\\Program Files", "C:\\Program Files (x86)"
        )
        private val sensitiveFiles = listOf(
            "/etc/passwd", "/etc/shadow", "/etc/sudoers", "/etc/ssh/",
            "/root/.ssh/", "~/.ssh/", "/boot/", "/dev/", "/proc/", "/sys/"
        )
        fun getSystemPaths(): List<String> = systemPaths
        fun getSensitiveFiles(): List<String> = sensitiveFiles

        // ═══════════════════════════════════════════════════════════
        // SOLTEMEX_* 환경 변수 계약
        // ═══════════════════════════════════════════════════════════

        /**
         * 환경 변수 이름 규약 (SOLTEMEX_ prefix)
         */
        object EnvVars {
            /** 데이터 저장 루트 = SOLTEMEX_DATA */
            const val DATA_VAR = "SOLTEMEX_DATA"
            /** 스크립트 보관소 = SOLTEMEX_SCRIPTS */
            const val SCRIPTS_VAR = "SOLTEMEX_SCRIPTS"
            /** 실행 산출물 디렉터리 = SOLTEMEX_OUTPUT */
            const val OUTPUT_VAR = "SOLTEMEX_OUTPUT"
            /** 런별 임시 디렉터리 = SOLTEMEX_TMP */
            const val TMP_VAR = "SOLTEMEX_TMP"
            /** 프로젝트 루트 디렉토리 = SOLTEMEX_PROJECTS */
            const val PROJECTS_VAR = "SOLTEMEX_PROJECTS"
            /** Sandbox 루트 디렉토리 = SOLTEMEX_SANDBOX */
            const val SANDBOX_VAR = "SOLTEMEX_SANDBOX"
        }

        /**
         * 공유 싱글턴 인스턴스
         */
        val instance: SandboxManager = SandboxManager()
    }

    val root: Path = sandboxRoot

    private val sessions = ConcurrentHashMap<String, SandboxInfo>()
    private val allowedPaths = ConcurrentHashMap<String, List<Path>>()

    /**
     * 현재 선택된 사용자 (없으면 null).
     */
    var currentUser: String? = null

    /**
     * 유저 홈 조회/생성 (하위 호환 래퍼)
     */
    @Deprecated("Use getOrCreateUserHome()", ReplaceWith("getOrCreateUserHome(userId, sessionId)"))
    fun getOrCreateHomeForSession(userId: String? = null, sessionId: String): SandboxInfo {
        return getOrCreateUserHome(userId, sessionId)
    }

    /**
     * 유저 홈 폴더 조회/생성 (per-user home)
     *
     * home/{userId}/ — tmp, scripts, projects, sessions 하위 폴더 포함.
     * userId가 null이면 기본값 "local" 사용.
     */
    fun getOrCreateUserHome(userId: String?, sessionId: String, projectId: Long? = null): SandboxInfo {
        val effectiveUserId = userId ?: "local"
        // home key는 userId 기준
        val key = "home:${effectiveUserId}"
        // A cached home keeps the sessionId and projectId of the first call; later calls with
        // other values get that first entry back unchanged.
        sessions[key]?.let { return it }

        // 유저 홈 path는 userId만 사용
        val home = resolveInside(root.resolve("home"), effectiveUserId)
        // createDirectories is idempotent, so two threads racing past the cache check both create
        // the same folders safely; only the first SandboxInfo stored is kept.
        Files.createDirectories(home)
        Files.createDirectories(home.resolve("tmp"))
        Files.createDirectories(home.resolve("scripts"))
        Files.createDirectories(home.resolve("projects"))
        Files.createDirectories(home.resolve("sessions")) // 세션별 출력 루트

        val info = SandboxInfo(
            sandboxId = key,
            path = home,
            userId = effectiveUserId,
            sessionId = sessionId,
            projectId = projectId,
            createdAt = System.currentTimeMillis()
        )
        println("[SANDBOX] User home: $home")
        // putIfAbsent로 race condition 방어
        return sessions.putIfAbsent(key, info) ?: info
    }

    /**
     * 세션별 독립 출력 폴더 (user home의 sessions/ 하위)
     * home/{userId}/sessions/{sessionId}/
     * 유저 홈이 없으면 자동 생성 (getOrCreateUserHome 내부 호출)
     */
    fun getOrCreateSession(userId: String?, sessionId: String): SandboxInfo {
        val effectiveUserId = userId ?: "local"
        // Ensures home/{userId}/sessions exists before the session folder is created under it.
        getOrCreateUserHome(effectiveUserId, sessionId)  // 유저 홈 보장
        val key = "session:${effectiveUserId}:$sessionId"
        sessions[key]?.let { return it }

        val session = resolveInside(resolveInside(root.resolve("home"), effectiveUserId).resolve("sessions"), sessionId)
        Files.createDirectories(session)

        val info = SandboxInfo(
            sandboxId = key,
            path = session,
            userId = effectiveUserId,
            sessionId = sessionId,
            createdAt = System.currentTimeMillis()
        )
        println("[SANDBOX] Session folder: $session")
        return sessions.putIfAbsent(key, info) ?: info
    }

    /**
     * 세션 폴더 삭제
     * 등록된 세션을 제거하고 sessions/{sessionId}/ 디렉토리 재귀 삭제
     */
    fun deleteSession(userId: String?, sessionId: String) {
        val effectiveUserId = userId ?: "local"
        val key = "session:${effectiveUserId}:$sessionId"
        // Only entries created by getOrCreateSession use this key; entries from registerCustomPath
        // use sessionKey and are not removed here. The entry is dropped before deletion, so a
        // failed cleanup leaves files on disk with no map entry.
        val info = sessions.remove(key) ?: return
        if (Files.exists(info.path)) {
            try {
                // Reverse order puts children before their parents, so each directory is empty by
                // the time it is deleted.
                Files.walk(info.path).use { stream ->
                    stream.sorted(Comparator.reverseOrder())
                    .forEach { Files.deleteIfExists(it) }
                }
                println("[SANDBOX] Session deleted: ${info.path}")
            } catch (e: Exception) {
                println("[SANDBOX] Session cleanup failed: ${e.message}")
            }
        }
    }

    /**
     * 유저 홈 조회/생성, projectId 포함 (하위 호환 래퍼)
     */
    @Deprecated("Use getOrCreateUserHome()", ReplaceWith("getOrCreateUserHome(userId, sessionId, projectId)"))
    fun getOrCreateHomeForProject(projectId: Long, userId: String, sessionId: String): SandboxInfo {
        return getOrCreateUserHome(userId, sessionId, projectId)
    }

    /**
     * 공유 프로젝트 공간 조회/생성 (파일 기반 프로젝트 격리).
     * shared/{projectId}/ — data, scripts, results, runs 하위 폴더 포함.
     */
    fun getOrCreateSharedSpace(projectId: Long): Path {
        val shared = root.resolve("shared").resolve(projectId.toString())
        // Subfolders are created only when shared/{projectId} is missing; an existing folder is
        // returned as is. Example: projectId 42 gives shared/42.
        if (!Files.exists(shared)) {
            Files.createDirectories(shared.resolve("data"))
            Files.createDirectories(shared.resolve("scripts"))
            Files.createDirectories(shared.resolve("results"))
            Files.createDirectories(shared.resolve("runs"))
            println("[SANDBOX] Shared project space created: $shared")
        }
        return shared
    }

    /**
     * 런별 격리 스크래치 경로 — shared/{pid}/runs/{runId}/
     * output/, tmp/ 하위 폴더 생성
     */
    fun getOrCreateRunDir(projectId: Long, runId: String): Path {
        val runDir = resolveInside(root.resolve("shared").resolve(projectId.toString()).resolve("runs"), runId)
        Files.createDirectories(runDir.resolve("output"))
        Files.createDirectories(runDir.resolve("tmp"))
        return runDir
    }

    /**
     * SOLTEMEX_* 환경 변수 맵 생성
     */
    fun buildEnvironment(userId: String, projectId: Long, runId: String): Map<String, String> {
        // Only builds paths and creates nothing; runId is still validated. Example: projectId 7,
        // runId "r1" gives SOLTEMEX_OUTPUT = {root}/shared/7/runs/r1/output.
        val shared = root.resolve("shared").resolve(projectId.toString())
        val runDir = resolveInside(shared.resolve("runs"), runId)
        return mapOf(
            EnvVars.DATA_VAR to shared.resolve("data").toString(),
            EnvVars.SCRIPTS_VAR to shared.resolve("scripts").toString(),
            EnvVars.OUTPUT_VAR to runDir.resolve("output").toString(),
            EnvVars.TMP_VAR to runDir.resolve("tmp").toString(),
            EnvVars.PROJECTS_VAR to resolveInside(root.resolve("home"), userId).resolve("projects").toString(),
            EnvVars.SANDBOX_VAR to root.toString()
        )
    }

    /**
     * 사용자의 세션 조회 (키가 "{userId}/"로 시작하는 항목)
     */
    fun listSessions(userId: String): List<SandboxInfo> {
        // Matches only keys built by sessionKey, i.e. paths from registerCustomPath.
        val prefix = "$userId/"
        return sessions.filterKeys { it.startsWith(prefix) }.values.toList()
    }

    /** userId의 user home 조회 (없으면 null) */
    fun getUserHome(userId: String?): SandboxInfo? {
        val effectiveUserId = userId ?: "local"
        return sessions["home:${effectiveUserId}"]
    }

    /** user home 우선, 없으면 세션 폴더 조회 */
    fun findSession(userId: String?, sessionId: String): SandboxInfo? {
        val effectiveUserId = userId ?: "local"
        // The home entry wins whenever one exists, so the session key is read only for users
        // without a registered home.
        return sessions["home:${effectiveUserId}"] ?: sessions[sessionKey(userId, sessionId)]
    }

    /**
     * 외부 경로를 세션 sandbox로 등록 (로컬 파일시스템 경로 지원)
     *
     * ~/soltemex/sandbox 같은 커스텀 경로를 세션에 바인딩할 때 사용.
     * 기존 세션이 있으면 새 경로로 교체.
     */
    fun registerCustomPath(userId: String?, sessionId: String, path: Path): SandboxInfo {
        val key = sessionKey(userId, sessionId)
        val effectiveUserId = userId ?: "local"

        Files.createDirectories(path)

        val info = SandboxInfo(
            sandboxId = key,
            path = path,
            userId = effectiveUserId,
            sessionId = sessionId,
            createdAt = System.currentTimeMillis()
        )
        // Overwrites any earlier entry for the same key; the path is not checked against root.
        sessions[key] = info
        println("[SANDBOX] Registered custom path: $path (session=$sessionId)")
        return info
    }

    /**
     * 사용자별 sandbox 허용 경로 설정 (GUI 설정용)
     */
    fun setAllowedPaths(userId: String, paths: List<String>) {
        // Replaces the user's whole list; relative entries are resolved against the working
        // directory.
        allowedPaths[userId] = paths.map { Path.of(it).toAbsolutePath().normalize() }
    }

    /**
     * 사용자별 sandbox 허용 경로 해제
     */
    fun clearAllowedPaths(userId: String) {
        allowedPaths.remove(userId)
    }

    /**
     * 경로 sandbox 판정
     * - 기본 루트 또는 사용자가 등록한 허용 경로 하위여야 통과
     * - 실제 경로(심볼릭 링크 해석)도 같은 루트 하위여야 통과
     * - 민감 파일/디렉터리는 차단
     */
    fun isPathAllowed(root: Path, target: Path, userId: String? = null): Boolean {
        val normalizedRoot = root.toAbsolutePath().normalize()
        val normalizedTarget = target.toAbsolutePath().normalize()

        // 허용 경로 결정: 기본 루트 or 사용자가 등록한 추가 경로
        val matchedRoot = when {
            // Path.startsWith compares whole name elements, so /data/sandbox2 is not under
            // /data/sandbox.
            normalizedTarget.startsWith(normalizedRoot) -> normalizedRoot
            userId != null -> {
                val extraRoots = allowedPaths[userId] ?: emptyList()
                extraRoots.firstOrNull { normalizedTarget.startsWith(it) } ?: return false
            }
            else -> return false
        }

        // 심볼릭 링크 우회 방지: 실제 경로가 허용 루트 하위인지 확인
        var existing: Path? = normalizedTarget
        while (existing != null && !Files.exists(existing)) existing = existing.parent
        if (existing != null && existing.startsWith(matchedRoot)) {
            val realTarget = existing.toRealPath()
            val realRoot = matchedRoot.toRealPath()
            if (!realTarget.startsWith(realRoot)) return false
        }

        // 민감 파일/디렉터리 차단
        val targetString = normalizedTarget.toString()
        // Compared as text prefixes of the normalized absolute path, after the root checks have
        // passed.
        val userHome = System.getProperty("user.home")
        if (sensitiveFiles.any { targetString.startsWith(if (it.startsWith("~/")) userHome + it.substring(1) else it) }) return false

        return true
    }

    /**
     * 보호 경로 판정 (시스템 경로 하위 여부)
     */
    fun isProtectedPath(path: Path): Boolean {
        val normalized = path.toAbsolutePath().normalize().toString()
        // Text prefix match, not path elements.
        return systemPaths.any { normalized.startsWith(it) }
    }


    /**
     * 세션 해제 (deleteFiles가 true면 세션 폴더도 삭제)
     */
    fun releaseSession(userId: String?, sessionId: String, deleteFiles: Boolean = false) {
        val effectiveUserId = userId ?: "local"
        val key = "session:${effectiveUserId}:$sessionId"
        val info = sessions.remove(key)
        // With no registered entry the conventional path is rebuilt, so deleteFiles still removes
        // a folder left by an earlier process.
        val sessionPath = info?.path
            ?: resolveInside(resolveInside(root.resolve("home"), effectiveUserId).resolve("sessions"), sessionId)

        if (deleteFiles && Files.exists(sessionPath)) {
            try {
                Files.walk(sessionPath).use { stream ->
                    stream.sorted(Comparator.reverseOrder())
                    .forEach { Files.deleteIfExists(it) }
                }
                println("[SANDBOX] Deleted: $sessionPath")
            } catch (e: Exception) {
                println("[SANDBOX] Cleanup failed: ${e.message}")
            }
        } else if (info != null) {
            println("[SANDBOX] Released (files preserved): $sessionPath")
        }
    }

    /**
     * 디스크 사용량 측정 (루트 기준 경로 하위 일반 파일 크기 합, 실패 시 0)
     */
    fun measureDiskUsage(path: String): Long {
        val targetPath = root.resolve(path)
        // Missing paths and any walk or size failure both yield 0.
        if (!Files.exists(targetPath)) return 0L

        return try {
            Files.walk(targetPath).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                .mapToLong { Files.size(it) }
                .sum()
            }
        } catch (_: Exception) { 0L }
    }

    /**
     * 등록된 sandbox 항목 수
     */
    fun countSessions(): Int = sessions.size

    /**
     * 루트 디렉토리
     */
    fun getRootDirectory(): Path = root

    /**
     * Uses "/" as separator, unlike the "home:" and "session:" keys.
     */
    private fun sessionKey(userId: String?, sessionId: String): String =
        "${userId ?: "local"}/$sessionId"

    private fun resolveInside(base: Path, segment: String): Path {
        val resolved = base.resolve(segment)
        val normalizedBase = base.toAbsolutePath().normalize()
        val normalizedResolved = resolved.toAbsolutePath().normalize()
        // Rejects any segment that escapes base or resolves to base itself, such as "..", "." or
        // an absolute path; throws IllegalArgumentException.
        require(normalizedResolved != normalizedBase && normalizedResolved.startsWith(normalizedBase)) {
            "Path outside sandbox: $resolved"
        }
        return resolved
    }
}
