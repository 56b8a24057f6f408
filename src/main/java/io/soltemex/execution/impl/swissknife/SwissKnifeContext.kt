package io.soltemex.execution.impl.swissknife

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isRegularFile

/**
 * SwissKnifeContext — 세션 1개의 SwissKnife 작업 환경.
 *
 * - [workingDirectory]: 샌드박스 루트. null 이면 샌드박스 없이 동작 (경로 제한, quota 없음)
 * - [workingDir]: 현재 작업 디렉토리 (셸의 cd 를 따라간다)
 * - [maxDiskQuotaBytes]: 샌드박스 디스크 한도
 * - [env]: 셸 명령에 넘길 환경변수
 */
class SwissKnifeContext(
    workingDirectory: Path? = null,
    workingDir: Path = workingDirectory ?: Path.of(System.getProperty("user.dir")),
    maxDiskQuotaBytes: Long = DEFAULT_MAX_DISK_BYTES,
    val env: MutableMap<String, String> = ConcurrentHashMap()
) {
    /** 샌드박스 루트 (정규화된 절대 경로) */
    val sandboxRoot: Path? = workingDirectory?.toAbsolutePath()?.normalize()

    /** 샌드박스 디스크 한도 (bytes) */
    val maxDiskBytes: Long = maxDiskQuotaBytes

    @Volatile
    private var currentDir: Path = workingDir.toAbsolutePath().normalize()

    /** 현재 작업 디렉토리 */
    val workingDir: Path get() = currentDir

    /** 마지막 셸 명령의 exit code */
    @Volatile
    var lastExitCode: Int? = null

    fun workingDirStr(): String = currentDir.toString()

    /** cd 추적: 샌드박스 안의 디렉토리만 받는다. */
    fun setWorkingDir(dir: Path) {
        val normalized = dir.toAbsolutePath().normalize()
        if (isPathInSandbox(normalized)) currentDir = normalized
    }

    /**
     * 경로 해석: "~" 는 샌드박스 루트(없으면 user.home), 상대 경로는 현재 작업 디렉토리 기준.
     * 샌드박스가 있으면 밖(/tmp 제외)을 가리키는 경로는 SecurityException.
     */
    fun resolvePath(path: String): Path {
        val home = sandboxRoot ?: Path.of(System.getProperty("user.home"))
        val resolved = when {
            path == "~" -> home
            path.startsWith("~/") -> home.resolve(path.substring(2))
            else -> currentDir.resolve(path)
        }.toAbsolutePath().normalize()
        // /tmp 은 셸 명령과 같이 샌드박스 밖이어도 허용한다 (SwissKnifeExecutor.detectPathEscape)
        if (!isPathInSandbox(resolved) && !resolved.startsWith(TMP_ROOT)) {
            throw SecurityException("Path outside sandbox: $resolved")
        }
        return resolved
    }

    /** 샌드박스가 없거나 path 가 샌드박스 안이면 true */
    fun isPathInSandbox(path: Path): Boolean {
        val root = sandboxRoot ?: return true
        return path.toAbsolutePath().normalize().startsWith(root)
    }

    /** 샌드박스 사용량 + additionalBytes 가 한도를 넘는가 (샌드박스 없으면 false) */
    fun isQuotaExceeded(additionalBytes: Long): Boolean {
        val root = sandboxRoot ?: return false
        if (maxDiskBytes <= 0 || !Files.isDirectory(root)) return false
        val used = Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }.mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }.sum()
        }
        return used + additionalBytes > maxDiskBytes
    }

    /** 세션 해제: 주입된 환경변수와 작업 상태를 비운다. */
    fun cleanup() {
        env.clear()
        lastExitCode = null
        currentDir = sandboxRoot ?: currentDir
    }

    companion object {
        const val DEFAULT_MAX_DISK_BYTES = 1024L * 1024 * 1024
        private val TMP_ROOT: Path = Path.of("/tmp")
    }
}
