package io.soltemex.governor

import java.io.File

/**
 * 차트 스크립트 검사
 *
 * 차트/시각화 요청 키워드를 감지하고, 스크립트 검증 실패 결과를 표현한다.
 */
object ChartScriptChecker {

    const val enabled = true
    const val retryLimit = 3

    private val chartKeywords = listOf(
        "파이썬", "python", "그래프", "차트", "시각화", "visualization",
        "matplotlib", "seaborn", "plotly", "chart", "graph", "plot"
    )

    /**
     * Matches a bracketed list of five or more numbers, such as "[1, 2, 3.5, -4, 5]". Four numbers
     * do not match, and neither do exponents or a leading "+".
     */
    private val numericArrayPattern = Regex(
        """\[\s*-?\d+(?:\.\d+)?(?:\s*,\s*-?\d+(?:\.\d+)?){4,}\s*\]"""
    )

    /**
     * 하드코딩 의심 파일읽기 패턴
     * open('*.md'), pd.read_csv, .read_text() 등
     */
    private val fileReadPatterns = listOf(
        // open("file.md"), open('./workspace.md') 등
        Regex("""open\s*\(\s*['\"][^'\"]*\.md['\"]"""),
        // pd.read_csv, pd.read_table, pd.read_html 등
        Regex("""pd\.read_(csv|table|html|excel|fwf|json)"""),
        // .read_text() — pathlib 패턴
        Regex("""\.read_text\s*\("""),
        // with open(...)...md
        Regex("""with\s+open\s*\([^)]*\.md"""),
        // .readlines() — 파일 라인 읽기
        Regex("""readlines\s*\(\s*\)"""),
        // Path(...).read... 패턴
        Regex("""Path\s*\([^)]*\.md[^)]*\)\.read"""),
    )

    fun containsChartKeyword(text: String): Boolean {
        val lower = text.lowercase()
        // Keywords are lowercased too, so they may be written in any case. The test is a substring
        // test, so "plot" also matches inside "plotly" or "subplot".
        return chartKeywords.any { lower.contains(it.lowercase()) }
    }

    // =========================================================================
    // Post-execution verification
    // =========================================================================

    data class VerifyFail(val failedRules: List<String>, val failMessage: String, val retryCount: Int)

    /**
     * 스크립트 실행 결과 검증 — 현재는 항상 통과(null)로 판정한다.
     */
    fun verify(
        script: String,
        outputFiles: List<String>,
        timestamp: Long?,
        workDir: String,
        retryCount: Int
    ): VerifyFail? {
        return null
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private fun isPngNotBest(file: File): Boolean {
        // Only the ".png" check ignores case. A name ending in ".BEST.PNG" is therefore still
        // treated as not-best.
        return file.isFile
            && file.name.endsWith(".png", ignoreCase = true)
            && !file.name.endsWith(".best.png")
    }

    private const val timeoutMillis = 10_000L
}
