package io.soltemex.governor

/**
 * DocumentAnalyzer — 문서 생성 요청 감지 및 docx 결과물 분석
 *
 * 운영 Flag:
 *   ENABLED          — 활성화 여부
 *   RETRY_LIMIT      — 최대 재시도 횟수 (기본 3)
 */
object DocumentAnalyzer {

    // === 운영 Flag ===
    const val ENABLED: Boolean = true
    const val RETRY_LIMIT: Int = 3

    // === DOCX 감지 키워드 ===
    private val DOCUMENT_KEYWORDS = listOf("docx", "보고서", "리포트", "문서 생성", "문서 만들")
    private val EXCLUDE_KEYWORDS = listOf("raw", "기초자료", "기초 자료", "자료 수집", "통계 수집", "100A-run")

    /** 제외 키워드가 없고 문서 키워드가 있으면 문서 생성 요청으로 판단 */
    fun isDocumentText(text: String): Boolean {
        val lower = text.lowercase()
        // Exclusions are checked first, so "raw 보고서" returns false despite containing a document
        // keyword.
        if (EXCLUDE_KEYWORDS.any { lower.contains(it.lowercase()) }) return false
        return DOCUMENT_KEYWORDS.any { lower.contains(it.lowercase()) }
    }

    // === 검증 결과 ===
    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int
    )

    /**
     *   문서 생성 결과 검증. 현재는 항상 null(통과)을 반환한다.
     *
     * @param originalTask  원본 사용자 요청 텍스트
     * @param userId       사용자 ID
     * @param sessionId    세션 ID
     * @param retryCount   현재 재시도 횟수
     * @return null = 검증 통과, VerifyFail = 실패 (failMessage 포함)
     */
    fun verify(
        originalTask: String,
        userId: Long?,
        sessionId: String,
        retryCount: Int
    ): VerifyFail? = null

    /** docx 내부 구조 카운트 (table/image/text) */
    private fun countDocxContents(file: java.io.File): Triple<Int, Int, Int> {
        // use closes the zip even on the early return below.
        java.util.zip.ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml") ?: return Triple(0, 0, 0)
            val xml = zip.getInputStream(entry).bufferedReader().readText()
            // "[> ]" matches <w:tbl> and <w:tbl ...> but not <w:tblPr> or <w:tblGrid>.
            val tableCount = Regex("""<w:tbl[> ]""").findAll(xml).count()
            val imageCount = Regex("""<w:drawing>""").findAll(xml).count()
            // Counts raw characters of non-empty <w:t> runs; an entity such as &amp; counts as
            // five.
            val textLen = Regex("""<w:t[^>]*>([^<]+)</w:t>""").findAll(xml).joinToString("") { it.groupValues[1] }.length
            return Triple(tableCount, imageCount, textLen)
        }
    }

    /** 세션의 최신 docx 결과물 1줄 서술 (파일+table+image+text) */
    fun describeLatestDocument(userId: Long?, sessionId: String): String? {
        if (userId == null) return null
        val dir = java.io.File(System.getProperty("user.home"), ".soltemex/sandbox/home/$userId/sessions/$sessionId")
        if (!dir.exists()) return null
        // Picks the newest .docx by modification time; a null listFiles result also yields null.
        val latest = dir.listFiles(DocumentAnalyzer::isDocx)?.maxByOrNull { it.lastModified() } ?: return null
        // Any read or parse failure, such as a corrupt archive, yields null instead of throwing.
        return try {
            val (tables, images, textLen) = countDocxContents(latest)
            "file=${latest.length()}byte / table=$tables / image=$images / text=${textLen}chars"
        } catch (_: Exception) { null }
    }

    /** docx 파일 판별 */
    private fun isDocx(f: java.io.File) = f.isFile && f.name.endsWith(".docx", ignoreCase = true)

    /** png/jpg 판별 */
    private fun isImageFile(f: java.io.File) = f.isFile && (f.name.endsWith(".png", ignoreCase = true) || f.name.endsWith(".jpg", ignoreCase = true))
}
