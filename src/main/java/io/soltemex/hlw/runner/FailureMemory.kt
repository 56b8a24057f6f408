package io.soltemex.hlw.runner

import java.io.File
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * FailureMemory — persistent memory of known failure patterns.
 *
 * Patterns that appear 2+ times are returned by [getRelevantPatterns].
 *
 * Storage: ~/.soltemex/pline-memory/failure-patterns.json
 * Max output: 500 chars.
 */
class FailureMemory private constructor() {

    private val file = File(System.getProperty("user.home"), ".soltemex/pline-memory/failure-patterns.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    companion object {
        val instance: FailureMemory by lazy { FailureMemory() }
    }

    @Serializable
    data class FailurePattern(
        val signature: String,
        val fix: String,
        val count: Int = 1,
        val lastSeen: String = ""
    )

    @Serializable
    data class MemoryStore(
        val failures: MutableList<FailurePattern> = mutableListOf()
    )

    /**
     * Record a failure and extract known patterns.
     */
    @Synchronized
    fun recordFailure(error: String, source: String) {
        val store = loadStore()

        val patterns = detectPatterns(error, source)
        /**
         * With no known pattern, nothing is written to the file.
         */
        if (patterns.isEmpty()) return

        for ((sig, fix) in patterns) {
            val existing = store.failures.find { it.signature == sig }
            if (existing != null) {
                // Remove then re-add moves the entry to the end of the list. The stable sort in
                // getRelevantPatterns then puts entries with older updates first among equal
                // counts. The original fix text is kept.
                store.failures.remove(existing)
                store.failures.add(existing.copy(count = existing.count + 1, lastSeen = LocalDate.now().toString()))
            } else {
                store.failures.add(FailurePattern(sig, fix, 1, LocalDate.now().toString()))
            }
        }

        saveStore(store)
        println("[FAILURE-MEMORY] recorded ${patterns.size} pattern(s)")
    }

    /**
     * Record recurrence of a known pattern.
     * Increments the count of the stored pattern whose signature is detected in the last error line of the output.
     */
    @Synchronized
    fun recordRecurrence(output: String, source: String, note: String) {
        val store = loadStore()

        // Map the last error line of the output to known pattern signatures
        val errorLine = extractErrorLine(output)
        if (errorLine.isBlank()) return
        val sigs = detectPatterns(errorLine, source).map { it.first }

        // Only bumps an entry whose signature is detected in the extracted line; this method never
        // adds a new pattern.
        val existing = store.failures.find { it.signature in sigs }
        if (existing != null) {
            store.failures.remove(existing)
            store.failures.add(existing.copy(count = existing.count + 1, lastSeen = LocalDate.now().toString()))
            saveStore(store)
        }
    }

    /**
     * Get formatted failure patterns for prompt injection.
     * Only returns patterns with count >= 2 (recurring).
     */
    fun getRelevantPatterns(): String {
        val store = loadStore()
        // A pattern is listed only from its second occurrence on, and at most five are shown.
        val recurring = store.failures
            .filter { it.count >= 2 }
            .sortedByDescending { it.count }
            .take(5) // max 5 patterns

        if (recurring.isEmpty()) return ""

        val sb = StringBuilder()
        sb.appendLine("## 과거 실패 패턴 (반드시 회피)")
        for (p in recurring) {
            sb.appendLine("- ${p.fix} (${p.count}회 반복 실패)")
        }
        // The 500-char cap can cut the last line mid-text.
        return sb.toString().take(500)
    }

    // ========================================================================
    // Known patterns detection
    // ========================================================================

    private fun detectPatterns(error: String, source: String): List<Pair<String, String>> {
        val patterns = mutableListOf<Pair<String, String>>()

        if (error.contains("string indices must be integers") && (source.contains("os.environ.get") || source.contains("json.loads"))) {
            patterns.add("TypeError:string_indices" to "P Line에서 os.environ.get()/json.loads() 금지 — 변수를 직접 사용")
        }
        if (error.contains("'list' object has no attribute") && (source.contains(".get(\"content\")") || source.contains(".get('content')"))) {
            patterns.add("AttributeError:list_no_get" to "api.get()은 list를 직접 반환 — .get('content') 금지")
        }
        if (error.contains("No module named")) {
            val mod = Regex("No module named '([^']+)'").find(error)?.groupValues?.get(1)
            if (mod != null && mod.startsWith("soltemex")) {
                patterns.add("ModuleNotFoundError:$mod" to "import는 반드시 'from soltemex import api' 형식")
            }
        }
        if (error.contains("KeyError:")) {
            val key = Regex("KeyError: '([^']+)'").find(error)?.groupValues?.get(1)
            // Only these three wrapper keys are recorded. Other KeyErrors yield no pattern.
            if (key != null && key in listOf("result", "body", "data")) {
                patterns.add("KeyError:response_wrapper_$key" to "api 응답에 '$key' 래퍼 없음 — 응답 JSON이 직접 반환됨")
            }
        }
        if (source.contains("os.path.join") && (error.contains("400") || error.contains("backslash"))) {
            patterns.add("URL:os_path_join" to "URL 구성에 os.path.join() 금지 — f-string으로 슬래시 직접 사용")
        }

        return patterns
    }

    private fun extractErrorLine(output: String): String {
        val lines = output.lines()
        // Scans from the last line backwards, so the final matching line wins. The pattern allows
        // only letters before "Error"/"Exception", so dotted names such as "a.b.FooError:" are
        // skipped.
        val errorLine = lines.reversed().firstOrNull { line ->
            Regex("^[A-Za-z]+(Error|Exception):.*").matches(line.trim())
        }
        // Trimmed and cut to 80 chars, which is the form matched against known patterns.
        return errorLine?.trim()?.take(80) ?: ""
    }

    private fun loadStore(): MemoryStore {
        if (!file.exists()) return MemoryStore()
        return try {
            json.decodeFromString(MemoryStore.serializer(), file.readText())
        } catch (e: Exception) {
            // An unreadable or corrupt file counts as empty, and the next save overwrites it.
            MemoryStore()
        }
    }

    private fun saveStore(store: MemoryStore) {
        try {
            file.parentFile.mkdirs()
            file.writeText(json.encodeToString(MemoryStore.serializer(), store))
        } catch (e: Exception) {
            // Write errors are only logged, so the update is lost for this call.
            println("[FAILURE-MEMORY] save failed: ${e.message}")
        }
    }
}
