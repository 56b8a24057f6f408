package io.soltemex.server.terminal

/**
 * LineBuffer — PTY 출력 링 버퍼
 *
 * - 최근 N줄만 유지하여 메모리 캡 (기본 500줄)
 * - recentContext()로 정리된 최근 맥락 반환
 */
class LineBuffer(
    private val maxLines: Int = 500,
    private val maxContextChars: Int = 8000
) {
    private val lines = ArrayDeque<String>()

    var totalChars: Long = 0
        private set

    /**
     * PTY 출력 텍스트를 줄 단위로 분할하여 버퍼에 추가한다.
     */
    @Synchronized
    fun appendText(text: String) {
        val newLines = text.split('\n')
        // 마지막 줄은 아직 '\n'을 받지 못한 줄 — 청크의 첫 조각은 그 줄에 이어 붙인다
        val continues = lines.isNotEmpty()
        if (continues) lines.addLast(lines.removeLast() + newLines.first())
        for (line in if (continues) newLines.drop(1) else newLines) {
            if (line.isEmpty() && lines.isNotEmpty() && lines.last().isEmpty()) {
                // 연속 빈 줄 축소 — 빈 줄 하나만 유지
                continue
            }
            lines.addLast(line)
            // 링 버퍼 유지
            while (lines.size > maxLines) lines.removeFirst()
        }
        totalChars += text.length
    }

    /**
     * 정리된 최근 맥락 문자열을 반환한다 (최대 maxContextChars자).
     *
     * @param count 반환할 최대 줄 수 (기본 100)
     */
    @Synchronized
    fun recentContext(count: Int = 100): String {
        val text = lines.takeLast(count).joinToString("\n")
        val clean = removePatterns(text)
        return clean.take(maxContextChars)
    }

    /**
     * 최근 N줄 원본을 반환한다.
     */
    @Synchronized
    fun lastLines(count: Int = 100): String {
        return lines.takeLast(count).joinToString("\n")
    }

    /**
     * 현재 버퍼의 줄 수를 반환한다.
     */
    @Synchronized
    fun lineCount(): Int = lines.size

    /**
     * 버퍼를 초기화한다.
     */
    @Synchronized
    fun clear() {
        lines.clear()
        totalChars = 0
    }

    /**
     * 정규식 패턴 세 개를 차례로 적용해 일치 부분을 제거한다.
     */
    private fun removePatterns(text: String): String {
        var result = text
        result = Regex("").replace(result, "")
        result = Regex("").replace(result, "")
        result = Regex("").replace(result, "")
        return result
    }
}
