package io.soltemex.governor

import java.time.Instant

/**
 * Keeps at most maxEntries results in insertion order and evicts the oldest first once that limit
 * is passed.
 */
class ResultPool(
    private val maxEntries: Int = 20,
    private val maxOutputChars: Int = 30000  // 개별 결과 max size
) {

    private val entries = mutableListOf<ExecutionEntry>()
    /**
     * Neither counter drops on eviction or clear(), so both count every add over the pool's
     * lifetime.
     */
    var commandCount: Int = 0
        private set
    var totalAdded: Int = 0
        private set

    fun commandCountExceeds(limit: Int): Boolean = commandCount > limit
    fun totalAddedExceeds(limit: Int): Boolean = totalAdded > limit

    /**
     * 결과를 Pool에 추가.
     * 출력이 maxOutputChars를 넘으면 잘라서 저장하고, 용량 초과 시 가장 오래된 결과부터 삭제.
     */
    fun add(entry: ExecutionEntry) {
        // maxOutputChars 초과 시 truncate
        val truncated = if (entry.output.length > maxOutputChars) {
            // The stored text can exceed maxOutputChars by the length of the notice appended
            // below.
            val originalLen = entry.output.length
            entry.copy(
                output = entry.output.take(maxOutputChars) + "\n... (truncated, $originalLen chars total)"
            )
        } else {
            entry
        }

        // Only COMMAND and SSH-COMMAND entries raise commandCount, while totalAdded counts every
        // type.
        if (truncated.type in setOf("COMMAND", "SSH-COMMAND")) commandCount++
        totalAdded++

        // 같은 command 재실행은 허용 (결과가 다를 수 있음: 파일 생성, 서버 실행 등)

        // 용량 초과 시 oldest 자동 삭제 (최신 결과 유지 원칙)
        entries.add(truncated)
        // Index 0 is always the oldest entry, so the newest maxEntries entries remain.
        while (entries.size > maxEntries) entries.removeAt(0)
        println("[RESULT-POOL] Added '${entry.type}': ${entry.command.take(80)} → ${if (entry.success) "OK" else "FAIL"} (${entries.size}/${maxEntries})")
    }

    /**
     * 명령어 실행 결과를 편하게 추가
     */
    fun addCommand(command: String, type: String, output: String, exitCode: Int? = null, success: Boolean = true) {
        val id = "exec-${System.currentTimeMillis().toString(36)}"
        add(ExecutionEntry(
            id = id,
            command = command,
            type = type,
            output = output,
            exitCode = exitCode,
            success = success,
        ))
    }

    /**
     * 최근 N개 결과 반환 (최신순)
     */
    fun recent(count: Int = 5): List<ExecutionEntry> =
        entries.takeLast(count).reversed()

    /**
     * 특정 type으로 필터
     */
    fun filterByCommand(type: String): List<ExecutionEntry> =
        entries.filter { it.type == type }

    /**
     * 현재 저장된 결과 수.
     */
    val size: Int get() = entries.size

    /**
     * 저장된 결과가 없는지 확인.
     */
    val isEmpty: Boolean get() = entries.isEmpty()

    /**
     * Pool 비우기
     */
    fun clear() {
        // commandCount and totalAdded keep their values after clearing.
        entries.clear()
    }

    /**
     * 컨텍스트 요약 생성
     *
     * Governor 프롬프트에 주입하여,
     * LLM이 이전 실행 결과를 보고 다음 방향을 결정할 수 있게 해줌.
     *
     * 결과가 없으면 null 반환.
     */
    fun buildContextSummary(count: Int = 5, outputLimit: Int = 2000): String? {
        if (entries.isEmpty()) return null
        val budgetLimit = 8000

        // COMMAND 섹션: 파일 생성/상태변경 명령어만
        val fileCreatePatterns = Regex("(>\\s*[\"']?(\\\$SOLTEMEX_WORKSPACE|/)[^\"'\\s]+|^\\s*(WRITE|EDIT|MULTI_EDIT|PLUGIN|RUN):\\s*\\S+|mkdir\\s+[\"']?(/|\\\$SOLTEMEX_WORKSPACE)|tee\\s+[\"']?/)", RegexOption.MULTILINE)
        // Looks at twice the requested window before filtering, e.g. count 5 scans the last 10
        // entries and keeps at most 5 matches.
        val stateChangingEntries = entries.takeLast(count * 2).filter { entry ->
            entry.success && entry.type in listOf("COMMAND", "WRITE", "EDIT") &&
                    (entry.command.contains(fileCreatePatterns) || entry.command.contains(" > /") || entry.command.contains(" > \$SOLTEMEX_WORKSPACE"))
        }.takeLast(count)

        return buildString {
            // COMMAND 섹션: 상태변경 명령어만 (파일 쓰기/실행)
            if (stateChangingEntries.isNotEmpty()) {
                appendLine(GovernorPrompt.text("governor-sections", "RP_FILE_HEADER"))
                appendLine()
                for (entry in stateChangingEntries) {
                    // Uses the first non-blank line, cut to 200 chars, and falls back to the raw
                    // command when every line is blank.
                    val firstLine = entry.command.lines().firstOrNull { it.isNotBlank() }?.take(200) ?: entry.command.take(200)
                    appendLine("- `$firstLine`")
                }
                appendLine()
            }

            // Result Pool (최근 N개)
            appendLine(GovernorPrompt.text("governor-sections", "RP_RESULT_HEADER"))
            appendLine()

            // Listed oldest first here, unlike recent(), which returns newest first.
            val recent = entries.takeLast(count)

            for (entry in recent) {
                val status = if (entry.success) "✓" else "✗"
                val elapsed = formatElapsed(entry.timestamp)
                appendLine("### [$status] ${entry.type} ($elapsed)")

                appendLine("```")
                appendLine(entry.command)
                appendLine("```")

                val output = if (entry.output.length > outputLimit) {
                    entry.output.take(outputLimit) + "\n... (truncated)"
                } else {
                    entry.output
                }

                if (output.isNotBlank()) {
                    appendLine("결과:")
                    appendLine("```")
                    appendLine(output)
                    appendLine("```")
                }

                if (entry.exitCode != null) {
                    appendLine("Exit code: ${entry.exitCode}")
                }
                appendLine()
            }


        }.trimEnd().let {
            // Cuts to 7800 chars, leaving 200 for the notice, so the result stays under the 8000
            // budget.
            if (it.length > budgetLimit) it.take(budgetLimit - 200) + "\n\n... (Result Pool truncated for context size — see HLW context variables for full data)" else it
        }
    }

    /**
     * 시간 경과 포맷
     */
    private fun formatElapsed(instant: Instant): String {
        // Whole seconds only, e.g. 90 gives "1분 전" and 7200 gives "2시간 전".
        val seconds = Instant.now().epochSecond - instant.epochSecond
        return when {
            seconds < 60 -> "${seconds}초 전"
            seconds < 3600 -> "${seconds / 60}분 전"
            else -> "${seconds / 3600}시간 전"
        }
    }
}
