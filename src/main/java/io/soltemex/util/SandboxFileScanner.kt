package io.soltemex.util

import java.io.File

/**
 * SandboxFileScanner — 샌드박스 환경 파일 탐색.
 *
 * 시간 기준으로 최근 생성/수정된 비즈니스 파일만 반환.
 *
 * 스캔 대상:
 *   - /tmp/
 *   - ~/.soltemex/sandbox/
 *
 * 필터:
 *   - 지정 시간 이후 수정된 파일만
 *   - 내부 파일 제외 (파일명 접두사 기준)
 *   - 허용 확장자: 문서, 이미지, 데이터 등
 */
object SandboxFileScanner {

    private val rootDirs: List<String> by lazy {
        listOf(
            "/tmp",
            System.getProperty("user.home") + "/.soltemex/sandbox"
        )
    }

    private val allowedExtensions = setOf(
        // 이미지
        "png", "jpg", "jpeg", "gif", "svg", "webp", "bmp",
        // 문서
        "docx", "pdf", "xlsx", "pptx", "csv", "tsv",
        // 텍스트/데이터
        "md", "txt", "json", "html", "xml", "yaml", "yml",
    )

    private val ignoredPrefixes = listOf(
        "soltemex-", "claude-bridge-", "claude-1000-", "soltemex-server-", "soltemex-web",
    )

    data class Found(
        val name: String,
        val path: String,
        val sizeBytes: Long,
        val lastModifiedMs: Long,
    ) {
        fun formatSize(): String {
            // Raw byte count, e.g. 2048 gives "2048B".
            return "${sizeBytes}B"
        }
    }

    /**
     * 지정 시간 이후 수정된 비즈니스 파일 탐색.
     *
     * @param sinceMillis 시작 시점 (epoch ms)
     * @param limit 최대 반환 개수
     * @return 최근 수정순 정렬된 파일 목록
     */
    fun findRecentFiles(sinceMillis: Long, limit: Int = 20): List<Found> {
        // A non-positive start time returns nothing rather than every file.
        if (sinceMillis <= 0L) return emptyList()

        val results = mutableListOf<Found>()

        for (rootDir in getRootDirs()) {
            val dir = try { File(rootDir) } catch (_: Exception) { continue }
            if (!dir.isDirectory) continue

            // listFiles returns null on an I/O error. Only direct children are scanned, never
            // subdirectories.
            val files = try { dir.listFiles() } catch (_: Exception) { null } ?: continue

            for (file in files) {
                if (!file.isFile) continue
                val lastModified = file.lastModified()
                if (lastModified < sinceMillis) continue
                val length = file.length()
                // Empty files are skipped. length() also gives 0 for a file that vanished after
                // listing.
                if (length <= 0L) continue

                val ext = file.extension.lowercase()
                if (ext !in allowedExtensions) continue
                // The prefix match is case-sensitive, unlike the lowercased extension check.
                if (ignoredPrefixes.any { file.name.startsWith(it) }) continue

                results.add(Found(
                    name = file.name,
                    path = file.absolutePath,
                    sizeBytes = length,
                    lastModifiedMs = lastModified,
                ))
            }
        }

        // Sorting and the limit apply after both roots are merged, so the newest files win across
        // roots. A negative limit makes take throw.
        return results
            .sortedByDescending { it.lastModifiedMs }
            .take(limit)
    }

    @JvmName("rootDirList")
    private fun getRootDirs(): List<String> = rootDirs
}
