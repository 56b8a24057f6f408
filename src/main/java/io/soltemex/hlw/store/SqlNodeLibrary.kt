/*
 * Keeps reusable step entries in the SQL table hlx_node_library and builds a text catalog of them
 * for prompts. The constructor creates the table and its indexes, so the table exists before any
 * other call. save looks for a row with the same domain, URL pattern and step type and, if one
 * exists, only raises its success count; otherwise, at the size limit, it deletes the weakest row
 * before inserting. Read methods turn rows back into LibraryEntry through fromResultSet.
 * buildCatalog renders up to 100 of the most-used entries, grouped by domain, inside a rough
 * character budget.
 */
package io.soltemex.hlw.store

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.governor.GovernorPrompt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SqlNodeLibrary(
    private val connectionProvider: DbConnectionProvider
) : ScriptStore {

    /**
     * Used both to encode step_json on insert and to parse it back in fromResultSet; unknown keys
     * are ignored when reading.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Summaries are cut to this many characters on insert, which matches the VARCHAR(500)
         * summary column.
         */
        const val SUMMARY_MAX_LENGTH = 500

        /** 라이브러리 항목 상한 — 넘으면 가장 약한 항목을 밀어낸다. */
        const val MAX_ENTRIES = 500
    }

    /**
     * Runs the DDL on every construction, so a database error here is thrown out of the
     * constructor.
     */
    init {
        createTable()
    }

    private fun createTable() {
        val createSql = """
            CREATE TABLE IF NOT EXISTS hlx_node_library (
                id                 VARCHAR(64) PRIMARY KEY,
                summary            VARCHAR(500),
                tags               VARCHAR(1000),
                domain             VARCHAR(100),
                step_type          VARCHAR(50),
                method             VARCHAR(20),
                url_pattern        VARCHAR(500),
                input_vars         TEXT,
                output_vars        TEXT,
                step_json          MEDIUMTEXT,
                source_description VARCHAR(2000),
                success_count      INT       DEFAULT 1,
                created_at         BIGINT    NOT NULL,
                last_used_at       BIGINT    NOT NULL
            )
        """.trimIndent()

        // These statements have no IF NOT EXISTS guard, so they fail on every start after the
        // first; the loop below swallows that.
        val indexSql = listOf(
            "CREATE INDEX idx_nl_domain ON hlx_node_library(domain)",
            "CREATE INDEX idx_nl_success ON hlx_node_library(success_count)"
        )

        connectionProvider.getConnection("nl-init").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute(createSql)
                for (idx in indexSql) {
                    // 인덱스가 이미 있으면 실패하므로 무시
                    try { stmt.execute(idx) } catch (_: Exception) {}
                }
            }
        }
    }

    /**
     * 같은 (domain, url_pattern, step_type) 항목이 있으면 성공 횟수만 올리고,
     * 없으면 상한을 넘지 않게 가장 약한 항목을 밀어낸 뒤 새로 넣는다.
     */
    override fun save(entry: LibraryEntry) {
        // A null domain or URL pattern only matches rows where that column is also NULL. The
        // stored summary and stepJson of a match are left unchanged.
        val existing = findMatch(entry.domain, entry.urlPattern, entry.stepType)
        if (existing != null) {
            markUsed(existing.id)
            return
        }
        // Removes exactly one row before the insert, so a table holding 500 rows still holds 500
        // afterwards.
        if (count() >= MAX_ENTRIES) evictWeakest()
        val sql = """
            INSERT INTO hlx_node_library (id, summary, tags, domain, step_type, method, url_pattern,
                input_vars, output_vars, step_json, source_description, success_count, created_at, last_used_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        connectionProvider.getConnection("nl-save").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, entry.id)
                ps.setString(2, entry.summary.take(SUMMARY_MAX_LENGTH))
                // Lists are stored comma-joined and split on commas when read, so an item that
                // contains a comma comes back as two items, and blank items are dropped.
                ps.setString(3, entry.tags.joinToString(","))
                ps.setString(4, entry.domain)
                ps.setString(5, entry.stepType)
                ps.setString(6, entry.method)
                ps.setString(7, entry.urlPattern)
                ps.setString(8, entry.inputVars.joinToString(","))
                ps.setString(9, entry.outputVars.joinToString(","))
                ps.setString(10, json.encodeToString(JsonObject.serializer(), entry.stepJson))
                // Cut to 2000 characters to match the source_description column width.
                ps.setString(11, entry.sourceDescription.take(2000))
                // The entry's own count is always written, so the column default of 1 never
                // applies here.
                ps.setInt(12, entry.successCount)
                ps.setLong(13, entry.createdAt)
                ps.setLong(14, entry.lastUsedAt)
                ps.executeUpdate()
            }
        }
    }

    private fun findMatch(domain: String?, urlPattern: String?, stepType: String): LibraryEntry? {
        // The NULL cases are written as IS NULL because "= NULL" never matches in SQL.
        // Placeholders appear only for non-null values.
        val sql = """
            SELECT * FROM hlx_node_library
            WHERE step_type = ?
              AND (${if (domain != null) "domain = ?" else "domain IS NULL"})
              AND (${if (urlPattern != null) "url_pattern = ?" else "url_pattern IS NULL"})
            LIMIT 1
        """.trimIndent()

        return connectionProvider.getConnection("nl-find-key").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                var idx = 1
                ps.setString(idx++, stepType)
                if (domain != null) ps.setString(idx++, domain)
                if (urlPattern != null) ps.setString(idx++, urlPattern)
                ps.executeQuery().use { rs ->
                    if (rs.next()) fromResultSet(rs) else null
                }
            }
        }
    }

    private fun markUsed(id: String) {
        // Each repeat save or use adds one to the count and refreshes last_used_at. Both values
        // feed the eviction order.
        val sql = "UPDATE hlx_node_library SET success_count = success_count + 1, last_used_at = ? WHERE id = ?"
        connectionProvider.getConnection("nl-update-count").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.setLong(1, System.currentTimeMillis())
                ps.setString(2, id)
                ps.executeUpdate()
            }
        }
    }

    private fun evictWeakest() {
        // Deletes the row with the lowest success count, with the oldest last_used_at breaking
        // ties. Of two rows with count 1, the one used longer ago goes. The inner derived table
        // lets the subquery read the table being deleted from, which MySQL otherwise rejects.
        val sql = """
            DELETE FROM hlx_node_library
            WHERE id = (
                SELECT id FROM (
                    SELECT id FROM hlx_node_library
                    ORDER BY success_count ASC, last_used_at ASC
                    LIMIT 1
                ) AS sub
            )
        """.trimIndent()
        connectionProvider.getConnection("nl-evict").use { conn ->
            conn.createStatement().use { stmt ->
                val count = stmt.executeUpdate(sql)
                if (count > 0) println("[NODE-LIB] Evicted weakest entry (size limit)")
            }
        }
    }

    /** 대소문자를 무시하고 저장된 항목 ID를 찾는다. */
    override fun resolveName(name: String?): String? {
        // Returns null without a query for null, empty or whitespace-only names. On a match it
        // returns the id as stored, so callers get the canonical spelling.
        val trimmed = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return connectionProvider.getConnection("nl-resolve").use { conn ->
            conn.prepareStatement("SELECT id FROM hlx_node_library WHERE LOWER(id) = LOWER(?) LIMIT 1").use { ps ->
                ps.setString(1, trimmed)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
            }
        }
    }

    /** 도메인(필터)별 항목 목차. 항목이 없으면 null. */
    override fun buildCatalog(filter: String?): String? {
        // listAll already limits the result to 100 rows, sorted by success count from highest.
        val entries = listAll(filter)
        return if (entries.isEmpty()) null else buildCatalogPrompt(entries, filter)
    }

    /**
     * 도메인별로 묶은 노드 목차 프롬프트를 만든다.
     * 4500자 상한을 넘으면 목록을 잘라 토큰 비용 고정.
     */
    private fun buildCatalogPrompt(entries: List<LibraryEntry>, domain: String?): String {
        // The budget is checked before each entry, so the output can exceed 4500 characters by one
        // full entry plus the footer.
        val maxChars = 4500
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_CATALOG_HEADER"))
        sb.appendLine()

        // 도메인별로 그룹핑
        val byDomain = entries.groupBy { it.domain ?: "(unknown)" }

        for ((dom, items) in byDomain) {
            // The count covers every entry in the domain, even if truncation later hides some of
            // them.
            sb.appendLine("**도메인: $dom** (${items.size}개)")
            sb.appendLine()
            for ((idx, e) in items.withIndex()) {
                if (sb.length > maxChars) {
                    sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_CATALOG_TRUNCATED"))
                    break
                }
                val sigParts = listOfNotNull(e.method, e.urlPattern)
                val signature = sigParts.joinToString(" ").ifBlank { "(no signature)" }
                // The fallback name uses the position within the domain group, so a third entry
                // with no outputs becomes result_2.
                val outputVar = e.outputVars.firstOrNull() ?: "result_$idx"
                sb.appendLine("#### ${e.id} — ${e.summary.take(100)}")
                sb.appendLine("- 시그니처: `${e.stepType} $signature` (${e.successCount}회 검증)")
                sb.appendLine("- output: `$outputVar`")
                // Fills the placeholders in the loaded usage template. Double quotes in the
                // summary become single quotes before insertion.
                sb.appendLine(
                    GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_USAGE_TEMPLATE")
                        .replace("%SUMMARY%", e.summary.take(80).replace("\"", "'"))
                        .replace("%ENTRY_ID%", e.id)
                        .replace("%OUTPUT_VAR%", outputVar)
                )
                sb.appendLine()
            }
            // Once the budget is exceeded, no further domains are rendered, not even their
            // headings.
            if (sb.length > maxChars) break
        }

        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_CATALOG_FOOTER"))
        // trimEnd drops the trailing newline left by the last appendLine.
        return sb.toString().trimEnd()
    }

    override fun findByName(name: String): LibraryEntry? {
        // Compares the id exactly, without the LOWER() that resolveName uses. A name passed
        // through resolveName first matches the stored spelling.
        val sql = "SELECT * FROM hlx_node_library WHERE id = ?"
        return connectionProvider.getConnection("nl-get").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, name)
                ps.executeQuery().use { rs ->
                    if (rs.next()) fromResultSet(rs) else null
                }
            }
        }
    }

    override fun listAll(domain: String?): List<LibraryEntry> {
        // The domain filter compares lowercased values on both sides. Both variants return at most
        // 100 rows, most-used first.
        val sql = if (domain != null) {
            """
                SELECT * FROM hlx_node_library
                WHERE LOWER(domain) = LOWER(?)
                ORDER BY success_count DESC LIMIT 100
            """.trimIndent()
        } else {
            """
                SELECT * FROM hlx_node_library
                ORDER BY success_count DESC LIMIT 100
            """.trimIndent()
        }
        val result = mutableListOf<LibraryEntry>()

        connectionProvider.getConnection("nl-listall").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                if (domain != null) ps.setString(1, domain)
                ps.executeQuery().use { rs ->
                    while (rs.next()) result.add(fromResultSet(rs))
                }
            }
        }

        return result
    }

    override fun count(): Int {
        // Returns 0 if the count query yields no row.
        return connectionProvider.getConnection("nl-size").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT COUNT(*) FROM hlx_node_library").use { rs ->
                    if (rs.next()) rs.getInt(1) else 0
                }
            }
        }
    }

    /**
     * Deletes every row but keeps the table and its indexes.
     */
    override fun clear() {
        connectionProvider.getConnection("nl-clear").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeUpdate("DELETE FROM hlx_node_library")
            }
        }
    }

    /**
     * NULL text columns become empty strings or lists, while domain, method and urlPattern stay
     * nullable.
     */
    private fun fromResultSet(rs: java.sql.ResultSet): LibraryEntry {
        val tagsStr = rs.getString("tags") ?: ""
        val inputVarsStr = rs.getString("input_vars") ?: ""
        val outputVarsStr = rs.getString("output_vars") ?: ""
        val stepJson = rs.getString("step_json") ?: "{}"

        val stepJsonObj = try {
            // Valid JSON that is not an object, such as an array, also yields an empty object,
            // just as a parse error does.
            json.parseToJsonElement(stepJson) as? JsonObject ?: JsonObject(emptyMap())
        } catch (_: Exception) {
            JsonObject(emptyMap())
        }

        return LibraryEntry(
            id = rs.getString("id"),
            summary = rs.getString("summary") ?: "",
            tags = tagsStr.split(",").filter { it.isNotBlank() },
            domain = rs.getString("domain"),
            stepType = rs.getString("step_type") ?: "",
            method = rs.getString("method"),
            urlPattern = rs.getString("url_pattern"),
            inputVars = inputVarsStr.split(",").filter { it.isNotBlank() },
            outputVars = outputVarsStr.split(",").filter { it.isNotBlank() },
            stepJson = stepJsonObj,
            sourceDescription = rs.getString("source_description") ?: "",
            successCount = rs.getInt("success_count"),
            createdAt = rs.getLong("created_at"),
            lastUsedAt = rs.getLong("last_used_at")
        )
    }
}
