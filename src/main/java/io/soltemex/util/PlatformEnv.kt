package io.soltemex.util

import java.io.File

/**
 * PlatformEnv - OS 독립적 실행 환경 설정
 *
 * Windows/macOS/Linux에 따라 실행 파일 경로, 플랫폼별 디렉토리를 제공.
 *
 * 환경변수 오버라이드:
 * - SOLTEMEX_SHELL_EXECUTABLE: shell 실행 파일 경로
 */
object PlatformEnv {

    /** Windows 여부 (캐싱) */
    val isWindows: Boolean by lazy {
        // Computed once per JVM. Any os.name containing "windows", in any case, counts as Windows.
        System.getProperty("os.name").lowercase().contains("windows")
    }

    /** 준비 상태 플래그 */
    @Volatile
    var isReady: Boolean = false

    /** Shell 실행 파일 */
    val shellExecutable: String by lazy {
        // Shares its override with bashExecutable, so setting the variable changes both.
        System.getenv("SOLTEMEX_SHELL_EXECUTABLE")
            ?: if (isWindows) "bash" else "/bin/sh"
    }

    /** Bash 실행 파일 */
    val bashExecutable: String by lazy {
        System.getenv("SOLTEMEX_SHELL_EXECUTABLE")
            ?: if (isWindows) "bash" else "/bin/bash"
    }

    /** Python 실행 파일 */
    val python: String by lazy {
        if (isWindows) "python" else "python3"
    }

    /** 임시 디렉토리 */
    val tempDir: String by lazy {
        System.getProperty("java.io.tmpdir")
    }

    /** 임시 디렉토리에 경로 생성 헬퍼 */
    fun resolveInTempDir(vararg parts: String): String {
        // With no parts this returns the temp directory's own absolute path.
        var file = File(tempDir)
        for (part in parts) {
            file = File(file, part)
        }
        return file.absolutePath
    }
}
