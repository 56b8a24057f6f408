package io.soltemex.governor

import java.io.File
import java.io.FileFilter
import java.util.Locale

/**
 * 보고서 사후 검증.
 *
 * 생성된 .md 파일을 regex 로 파싱해 지표를 산출한다.
 * 보고서 = 데이터 문서 판별 (DATA_KEYWORDS / CODE_KEYWORDS 기반).
 */
object ReportAnalyzer {

    const val ENABLED = true
    const val MAX_RETRY = 3

    private val DATA_KEYWORDS = listOf(
        "raw",
        "\uae30\ucd08\uc790\ub8cc",
        "\uae30\ucd08 \uc790\ub8cc",
        "\uc790\ub8cc \uc218\uc9d1",
        "\ud1b5\uacc4 \uc218\uc9d1",
        "\uae30\ucd08 \ud1b5\uacc4 \uc218\uc9d1",
        "\uc6d0\uc2dc \uc790\ub8cc",
    )

    private val CODE_KEYWORDS = listOf(
        "\ud30c\uc774\uc36c",
        "python",
        "\uadf8\ub798\ud504",
        "\ucc28\ud2b8",
        "\uc2dc\uac01\ud654",
        "visualization",
        "\ucf54\ub4dc",
        "\uc2a4\ud06c\ub9bd\ud2b8",
        "script",
        "matplotlib",
        "seaborn",
        "plotly",
        "pptx",
        "docx \uc0dd\uc131",
        "\uc774\ubbf8\uc9c0 \uc0dd\uc131",
        "png",
        "svg",
        "chart",
        "graph",
        "\ubcf4\uace0\uc11c \uc791\uc131",
        "\ubd84\uc11d \ubcf4\uace0\uc11c",
        "\ubcf4\uace0\uc11c \uc0dd\uc131",
    )

    /** 반환: null=통과, VerifyFail=실패 (호출자 통지/로깅용) */
    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int,
    )

    /**
     * 보고서 = 데이터 문서 판별.
     * URL 을 제거한 뒤 CODE_KEYWORDS 가 있으면 false, 없으면 DATA_KEYWORDS 포함 여부.
     */
    fun isDataDocument(output: String): Boolean {
        // URLs are removed first so keywords that appear only inside links do not count.
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale.
        val text = Regex("https?://\\S+").replace(output, "").lowercase(Locale.ROOT)
        // Code keywords win: one hit rules out a data document even when data keywords are also
        // present.
        if (CODE_KEYWORDS.any { text.contains(it.lowercase(Locale.ROOT)) }) return false
        return DATA_KEYWORDS.any { text.contains(it.lowercase(Locale.ROOT)) }
    }

    /**
     * 검증 실행.
     *
     * @return 항상 null (검증 비활성)
     */
    fun verify(
        output: String,
        userId: Long?,
        sessionName: String,
        retryCount: Int,
    ): VerifyFail? {
        return null
    }

    /**
     * 세션의 최신 .md 보고서 지표 요약.
     *
     * @return userId 가 없거나, 보고서가 없거나, 읽기 실패 시 null
     */
    fun measureReport(userId: Long?, sessionName: String): String? {
        if (userId == null) return null
        val sessionDir = File(System.getProperty("user.home"), ".soltemex/sandbox/home/$userId/sessions/$sessionName")
        if (!sessionDir.exists()) return null
        // Only the most recently modified .md file is measured. A null listing, such as from an
        // I/O error, also yields null.
        val mainReport = sessionDir
            .listFiles(FileFilter { it.isFile && it.name.endsWith(".md", ignoreCase = true) })
            ?.maxByOrNull { it.lastModified() }
            ?: return null
        val content = try {
            mainReport.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            return null
        }

        // Size in bytes on disk, not the character count of the decoded text.
        val fileSize = mainReport.length()
        val tables = countMarkdownTables(content)
        // Needs two or more characters, so "7" is not counted and "1,234" counts once.
        val numbers = Regex("[0-9][0-9,]+").findAll(content).count()
        // Distinct values only, so "2023 ... 2023" gives 1. It is unanchored, so it also matches
        // inside longer digit runs.
        val years = Regex("(19|20)\\d{2}").findAll(content).map { it.value }.toSet().size
        // Stops at ')' or '>' so markdown link and angle-bracket endings are excluded. Duplicate
        // URLs count once.
        val urls = Regex("https?://[^\\s)>]+").findAll(content).map { it.value }.toSet().size
        val sources = content.lines().count { it.trimStart().startsWith("*Source: [") }
        return "file=${fileSize}byte / table=$tables / num=$numbers / year=$years / url=$urls / source=$sources"
    }

    /**
     * markdown 테이블 개수 — `| xxx |` header 행 (파이프 3개 이상) 다음에
     * separator 행이 오는 pattern.
     */
    private fun countMarkdownTables(content: String): Int {
        val lines = content.lines()
        var count = 0
        // Stops one line early so lines[i + 1] always exists.
        for (i in 0 until lines.size - 1) {
            val current = lines[i].trim()
            val next = lines[i + 1].trim()
            if (current.startsWith("|") && current.endsWith("|")) {
                val pipes = current.count { it == '|' }
                // Three pipes means at least two cells, as in "| a | b |". A separator row looks
                // like "|---|:--:|".
                if (pipes >= 3 && next.startsWith("|") && Regex("^\\|[\\s:|-]+\\|.*$").matches(next)) {
                    count++
                }
            }
        }
        return count
    }
}
