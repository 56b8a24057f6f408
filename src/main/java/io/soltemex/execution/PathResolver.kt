package io.soltemex.execution

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * PathResolver - 경로 해석 서비스 (사용자 그룹 기반)
 *
 * wiiiv가 실행되는 환경에서 파일 접근이 가능하도록 경로를 재해석한다.
 * Windows 네이티브, WSL, Linux 모두 지원한다.
 *
 * 사용자 그룹 격리:
 * - sandboxUserHomes: userId → 사용자 작업영역 경로
 * - sandboxSessionPaths: "userId:sessionId" → 세션 경로
 * - logicalMounts: userId → (mountId → 실경로)
 *
 * 파일 fallback:
 * - resolve()는 원본 경로 파일 존재 우선
 * - 파일이 없으면 sandbox 기준으로 재해석 (Windows/WSL 절대경로, /tmp → session,
 *   상대경로는 workspace 기준)
 *
 * 지원 경로 형식:
 * 1. Windows 네이티브: D:\project\main.c
 * 2. Unix 스타일: /home/user/scripts/
 * 3. WSL 스타일: /mnt/d/project/main.c
 */
object PathResolver {

    /**
     * 현재 활성 사용자 ID.
     */
    @Deprecated("session isolation: use userId/sessionId parameters instead")
    var activeUserId: String? = null

    /**
     * 현재 활성 세션 ID.
     */
    @Deprecated("session isolation: use userId/sessionId parameters instead")
    var activeSessionId: String? = null

    /** (userId -> (mountId -> realPath)) 논리 mount 테이블. */
    private val logicalMounts = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, String>>()

    /**
     * mount 등록이 끝난 (userId, sessionId) 쌍.
     * 키 형식: "$userId:$sessionId".
     */
    private val mountsLoadedSessions = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // ==================== Logical Mount 관리 ====================

    /**
     * 논리 마운트 등록 (user scope).
     * user의 mount 테이블과 label 별칭을 갱신하고 workspace에 mount symlink를 만든다.
     */
    fun registerMount(userId: String, mountId: String, realPath: String, label: String? = null) {
        val mounts = logicalMounts.computeIfAbsent(userId) { java.util.concurrent.ConcurrentHashMap() }
        mounts[mountId] = realPath
        label?.let { mountLabelAliases.computeIfAbsent(userId) { java.util.concurrent.ConcurrentHashMap() }[it] = mountId }
        ensureMountSymlink(userId, mountId, realPath)
    }

    /**
     * 논리 마운트 해제.
     *
     * mount 테이블과 해당 mountId를 가리키는 label 별칭을 제거하고 mount symlink를 지운다.
     * 등록되지 않은 mountId는 아무 효과가 없으므로 여러 번 호출해도 무해하다.
     */
    fun unregisterMount(userId: String, mountId: String) {
        logicalMounts[userId]?.remove(mountId)
        mountLabelAliases[userId]?.values?.removeAll { it == mountId }
        removeMountSymlink(userId, mountId)
    }

    /** user의 모든 mount 해제. */
    fun clearMounts(userId: String) {
        logicalMounts[userId]?.keys?.forEach { mountId ->
            // mount symlink 제거
            removeMountSymlink(userId, mountId)
        }
        logicalMounts.remove(userId)
        mountLabelAliases.remove(userId)
    }

    /**
     * (userId, sessionId) mount 등록 여부.
     */
    fun isMountsLoaded(userId: String, sessionId: String): Boolean {
        return mountsLoadedSessions.contains("$userId:$sessionId")
    }

    /**
     * (userId, sessionId) mount 등록 완료 표시.
     */
    fun markMountsLoaded(userId: String, sessionId: String) {
        mountsLoadedSessions.add("$userId:$sessionId")
    }

    /** user의 mount 목록 조회. */
    fun getMounts(userId: String): Map<String, String> = logicalMounts[userId] ?: emptyMap()

    /**
     * 절대 경로가 등록된 mount 범위 하위인지 판단.
     *
     * 검사 대상 절대 경로를 canonical path로 정규화(Windows backslash, 상대 경로 요소 `..` 제거 포함)한
     * 뒤 mount의 real path와 prefix 비교한다. canonical 실패 시 raw 문자열로 fallback.
     * mount 경로 자체도 canonical 정규화하여 비교 대칭성 보장 — Windows에서는 대소문자를 무시하고 비교한다.
     */
    fun isInsideMountPath(userId: String, absolutePath: String): Boolean {
        val mounts = logicalMounts[userId] ?: return false
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        val canonical = try {
            File(absolutePath).canonicalPath.replace('\\', '/')
        } catch (_: Exception) {
            absolutePath.replace('\\', '/')
        }
        return mounts.values.any { mountPath ->
            val canonicalMount = try {
                File(mountPath).canonicalPath.replace('\\', '/')
            } catch (_: Exception) {
                mountPath.replace('\\', '/')
            }
            // mount 경로 자체이거나 경로 구분자 경계에서 시작해야 하위로 본다
            if (isWindows) {
                val target = canonical.lowercase()
                val mount = canonicalMount.lowercase()
                target == mount || target.startsWith(mount.trimEnd('/') + "/")
            } else {
                canonical == canonicalMount || canonical.startsWith(canonicalMount.trimEnd('/') + "/")
            }
        }
    }

    /**
     * mountId 또는 label로 mountId를 해석.
     *
     * 2단계 해석:
     * 1. registry exact: mountId 직접 매칭
     * 2. registry alias/label: label → mountId 매핑
     */
    fun resolveMountAlias(userId: String, nameOrLabel: String): String? {
        val mounts = logicalMounts[userId] ?: return null
        // 1. registry exact
        if (mounts.containsKey(nameOrLabel)) return nameOrLabel
        // 2. registry alias/label
        return mountLabelAliases[userId]?.get(nameOrLabel)
    }

    /** user의 label→mountId aliases. */
    private val mountLabelAliases = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, String>>()

    /** mountId → label 역매핑 */
    fun getLabelForMount(userId: String, mountId: String): String? {
        return mountLabelAliases[userId]?.entries?.firstOrNull { it.value == mountId }?.key
    }

    /**
     * 사용자의 workspace 경로 해석: 세션 경로 우선, fallback sandboxUserHomes.
     * mounts symlink가 놓이는 위치이기도 하다.
     */
    private fun resolveWorkspaceForUser(userId: String, sessionId: String? = null): String? {
        return if (sessionId != null) {
            sandboxSessionPaths["$userId:$sessionId"] ?: sandboxUserHomes[userId]
        } else {
            sandboxUserHomes[userId]
        }
    }

    /** mount symlink 생성 (user 작업영역 scope). */
    private fun ensureMountSymlink(userId: String, mountId: String, realPath: String) {
        val workspacePath = resolveWorkspaceForUser(userId) ?: return
        try {
            val symlinkDir = File("$workspacePath/mounts")
            val symlinkPath = File(symlinkDir, mountId)
            val linkPath = symlinkPath.toPath()
            if (Files.isSymbolicLink(linkPath)) {
                if (Files.readSymbolicLink(linkPath) == File(realPath).toPath()) return
                Files.delete(linkPath)
            } else if (symlinkPath.exists()) return
            symlinkPath.parentFile?.mkdirs()
            Files.createSymbolicLink(symlinkPath.toPath(), File(realPath).toPath())
            println("[MOUNT-SYMLINK] ${symlinkPath.path} → $realPath")
        } catch (e: Exception) {
            println("[MOUNT-SYMLINK] failed for $mountId: ${e.message}")
        }
    }

    /** mount symlink 제거. */
    private fun removeMountSymlink(userId: String, mountId: String) {
        val workspacePath = resolveWorkspaceForUser(userId) ?: return
        try {
            val symlinkPath = Paths.get(workspacePath, "mounts", mountId)
            if (Files.isSymbolicLink(symlinkPath)) {
                Files.delete(symlinkPath)
                println("[MOUNT-SYMLINK] removed $symlinkPath")
            }
        } catch (e: Exception) {
            println("[MOUNT-SYMLINK] remove failed for $mountId: ${e.message}")
        }
    }

    // ==================== 사용자 그룹 기반 sandbox 관리 ====================

    /** userId → 사용자 작업영역 경로 */
    private val sandboxUserHomes = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** "userId:sessionId" → 세션 경로 */
    private val sandboxSessionPaths = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * 사용자 작업영역 경로 등록.
     */
    fun registerSandboxHome(userId: String, homePath: String) {
        sandboxUserHomes[userId] = homePath
    }

    /**
     * 세션별 경로 등록: userId + sessionId → sessionPath
     */
    fun registerSandboxSession(userId: String, sessionId: String, sessionPath: String) {
        sandboxSessionPaths["$userId:$sessionId"] = sessionPath
    }

    /**
     * 현재 workspace 경로 (세션 경로 우선, fallback 사용자 작업영역). userId가 없으면 null.
     */
    @JvmOverloads
    fun currentWorkspacePath(userId: String? = null, sessionId: String? = null): String? {
        val uid = userId ?: return null
        return if (sessionId != null) {
            sandboxSessionPaths["$uid:$sessionId"] ?: sandboxUserHomes[uid]
        } else {
            sandboxUserHomes[uid]
        }
    }

    /**
     * 경로를 현재 환경에서 유효한 형태로 해석한다.
     *
     * @param path 원본 경로 문자열
     * @return 해석된 경로 (변환 불필요 시 원본 반환)
     */
    @JvmOverloads
    fun resolve(path: String, userId: String? = null, sessionId: String? = null): String {
        // 0. URI 스킴 범용 제거: "xxx:/"로 시작하는 모든 경로는 스킴이 붙은 것
        //    tmp://, outputs://, project:// 등 어떤 스킴이든 전부 제거
        val schemeMatch = URI_SCHEME_REGEX.matchEntire(path)
        if (schemeMatch != null) {
            val cleanPath = schemeMatch.groupValues[2]
            println("[PATH-SCHEME] '${schemeMatch.groupValues[1]}:' 제거 → '$cleanPath' 로 재해석")
            return resolve(cleanPath, userId, sessionId)
        }

        // 0.1 환경 변수 치환: ${SOLTEMEX_WORKSPACE} → 실제 workspace 경로
        val workspacePath = currentWorkspacePath(userId, sessionId)
        val resolved = if (workspacePath != null) {
            path.replace("\${SOLTEMEX_WORKSPACE}", workspacePath)
                .replace("\$SOLTEMEX_WORKSPACE", workspacePath)
        } else {
            path
        }
        if (resolved != path) {
            if (try { File(resolved).exists() } catch (_: Exception) { false }) return resolved
            // 파일 미존재 = 쓰기 경로 가능성 → 치환된 경로 유지, 상위 디렉토리 생성
            try { File(resolved).parentFile?.mkdirs() } catch (_: Exception) {}
            return resolved
        }

        // 1. 원본 경로에 파일이 있으면 그대로 사용 (최우선)
        if (try { File(path).exists() } catch (_: Exception) { false }) return path

        // 2. 사용자 sandbox 경로 해석 (세션 scope fallback chain)
        val sandboxHome = if (userId != null) sandboxUserHomes[userId] else null
        val sessionPath = if (userId != null && sessionId != null) sandboxSessionPaths["$userId:$sessionId"] else null
        if (sandboxHome != null) {
            val sandboxResolved = resolveSandboxPath(path, sandboxHome, sessionPath, userId)
            if (sandboxResolved != null) return sandboxResolved
            // null 반환 = sandbox 외부 경로 → 아래 호스트 경로 변환으로 진행
        }

        // 3. 호스트 경로 변환 (WSL에서만)
        if (!IS_WSL) return path

        // Windows 드라이브 패턴: C:\... 또는 C:/...
        val windowsDriveMatch = Regex("""^([a-zA-Z]):[/\\](.*)""").matchEntire(path)
        if (windowsDriveMatch != null) {
            val driveLetter = windowsDriveMatch.groupValues[1].lowercase()
            val restPath = windowsDriveMatch.groupValues[2].replace('\\', '/')
            return "/mnt/$driveLetter/$restPath"
        }

        // /f/ 스타일 Unix 경로를 /mnt/f/ 스타일로 변환
        val unixStyleMatch = Regex("""^/([a-zA-Z])/(.*)""").matchEntire(path)
        if (unixStyleMatch != null) {
            val driveLetter = unixStyleMatch.groupValues[1].lowercase()
            val restPath = unixStyleMatch.groupValues[2]
            return "/mnt/$driveLetter/$restPath"
        }

        return path
    }

    /**
     * 세션 sandbox 경로 해석.
     * null = sandbox 밖 (원본 그대로 사용), non-null = 해석된 경로
     */
    private fun resolveSandboxPath(path: String, sandboxHome: String, sessionPath: String?, userId: String? = null): String? {
        val normalized = path.replace('\\', '/')
        val normalizedHome = sandboxHome.replace('\\', '/')
        val normalizedSession = sessionPath?.replace('\\', '/')

        // 이미 sandbox 내부
        if (normalized.startsWith(normalizedHome)) return null
        if (normalizedSession != null && normalized.startsWith(normalizedSession)) return null

        // 0. Logical mount 경로 매핑
        //    "mounts/4s/..." → logicalMounts에서 실경로로 변환
        //    label, mountId 모두 수용 (resolveMountAlias 통합)
        if (userId != null) {
            val mounts = logicalMounts[userId]
            if (!mounts.isNullOrEmpty()) {
                val cleaned = normalized.removePrefix("./")
                val mountsMatch = Regex("^mounts/([^/]+)(/.*)?$").matchEntire(cleaned)
                if (mountsMatch != null) {
                    val nameOrLabel = mountsMatch.groupValues[1]
                    val rest = mountsMatch.groupValues[2].removePrefix("/")
                    val resolvedId = resolveMountAlias(userId, nameOrLabel)
                    val mountRealPath = resolvedId?.let { mounts[it] }
                    if (mountRealPath != null) {
                        val resolved = if (rest.isBlank()) mountRealPath else "$mountRealPath/$rest"
                        // 상위 디렉토리 사전 생성
                        File(resolved).parentFile?.mkdirs()
                        println("[PATH-MOUNT] '$path' → '$resolved' (mount=${resolvedId ?: nameOrLabel})")
                        return resolved
                    }
                }
            }
        }

        // 1. Windows 절대 경로: E:/... 또는 C:\...
        if (normalized.matches(Regex("""^[A-Za-z]:/.*"""))) {
            val fileName = normalized.substringAfterLast('/')
            val redirected = "${normalizedSession ?: normalizedHome}/$fileName"
            println("[PATH-REDIRECT] Windows absolute path '$path' → '$redirected' (sandbox 외부 → session 안 redirect)")
            try { File(redirected).parentFile?.mkdirs() } catch (_: Exception) {}
            return redirected
        }

        // 2. WSL /mnt/ 경로
        if (normalized.startsWith("/mnt/") && normalized.length > 6 && normalized[5].isLetter() && normalized[6] == '/') {
            val fileName = normalized.substringAfterLast('/')
            val redirected = "${normalizedSession ?: normalizedHome}/$fileName"
            println("[PATH-REDIRECT] WSL mount path '$path' → '$redirected' (sandbox 외부 → session 안 redirect)")
            try { File(redirected).parentFile?.mkdirs() } catch (_: Exception) {}
            return redirected
        }

        // 3. Unix 절대 경로 — sandbox 내부 제한
        if (normalized.startsWith("/")) {
            // /tmp/ → sandbox 리다이렉트
            if (normalized.startsWith("/tmp/") || normalized.startsWith("/tmp\\")) {
                val relative = normalized.removePrefix("/tmp/").removePrefix("/tmp\\")
                val redirected = "${normalizedSession ?: normalizedHome}/$relative"
                println("[PATH-REDIRECT] '$path' → '$redirected' (/tmp → sandbox session)")
                File(redirected).parentFile?.mkdirs()
                return redirected
            }
            // 기타 절대 경로 — sandbox 밖이면 null 반환 (원본 그대로 사용)
            return null
        }

        // 4. 상대 경로 — 디렉토리 프리픽스 있으면 sandbox home 리다이렉트
        val cleaned = normalized.removePrefix("./")
        if (cleaned.contains(Regex("""^(tmp|scripts|projects)/"""))) {
            // tmp/, scripts/, projects/ 는 sandbox home에 생성
            val resolved = "$sandboxHome/$cleaned"
            File(resolved).parentFile?.mkdirs()
            return resolved
        }

        // 5. 단순 파일명 — 세션 sandbox 기준으로 해석
        if (!cleaned.startsWith("/")) {
            val sessionRelative = "${sessionPath ?: sandboxHome}/$cleaned"
            if (try { File(sessionRelative).exists() } catch (_: Exception) { false }) return sessionRelative
            // 없으면 session 경로 유지 (새 파일 생성 허용)
            try { File(sessionRelative).parentFile?.mkdirs() } catch (_: Exception) {}
            return sessionRelative
        }

        // 6. 기타 → 그대로 (sandbox 밖)
        return null
    }

    /**
     * 현재 환경이 WSL(Windows Subsystem for Linux) 내부인지 판별한다.
     */
    private fun detectWsl(): Boolean {
        return System.getenv("WSL_DISTRO_NAME") != null
    }

    // ==================== 내부 ====================

    /** "xxx:/..." 패턴: 두 글자 이상의 scheme으로 시작하는 경로 */
    private val URI_SCHEME_REGEX = Regex("""^([a-zA-Z]{2,}):/*(.+)""")

    private val IS_WSL: Boolean by lazy { detectWsl() }
}
