package io.soltemex.governor.tools

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.KnowledgeSelector
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowStore
import java.sql.Connection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Tool handlers that report problems as a ToolResult instead of throwing. A null optional
 * dependency makes its tools return an error result.
 */
class ToolDefinition2

( /** HLW 워크플로우 실행기 (null이면 비활성) */
  private val runner: HlwRunner2? = null,
  /** 워크플로우 저장소 (워크플로우 이름 → entity 조회용) */
  private val workflowStore: WorkflowStore? = null,
  private val basePath: String?,
  private val knowledgeStore: KnowledgeSelector? = null,
  private val knowledgeId: Long? = null,
  private val routine: RoutineRunner,
  private val llmProvider: LlmProvider? = null
) {

    private fun dumpDdl(connection: Connection, paramSchema: String?, paramTables: List<String>?): ToolResult {
        // With no explicit list, every base table in the schema is used, sorted by name. A null
        // schema binds SQL NULL, which equals no TABLE_SCHEMA, so the list is empty.
        val tables = paramTables ?: run {
            val query = connection.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            query.setString(1, paramSchema)
            val rs = query.executeQuery()
            val list = mutableListOf<String>()
            while (rs.next()) list.add(rs.getString("TABLE_NAME"))
            rs.close()
            list
        }

        val sb = StringBuilder()
        sb.appendLine("═══ DDL: $paramSchema (${tables.size} tables) ═══")
        sb.appendLine()

        for (table in tables) {
            // Each table has its own try, so one failing table becomes an ERROR line and the rest
            // are still dumped.
            try {
                // 식별자 안의 백틱은 두 번 써서 이스케이프
                val rs = connection.createStatement().executeQuery("SHOW CREATE TABLE `${table.replace("`", "``")}`")
                if (rs.next()) {
                    // Column 2 of SHOW CREATE TABLE holds the CREATE statement. Column 1 is the
                    // table name.
                    val ddl = rs.getString(2)
                    sb.appendLine("-- $table")
                    sb.appendLine(ddl)
                    sb.appendLine(";")
                    sb.appendLine()
                }
                rs.close()
            } catch (e: Exception) {
                sb.appendLine("-- ERROR: $table: ${e.message}")
                sb.appendLine()
            }
        }

        sb.appendLine("=== COMPLETE: ${tables.size} tables DDL ===")
        return ToolResult(sb.toString())
    }

    private fun dumpSampleData(connection: Connection, paramSchema: String?, paramTables: List<String>?): ToolResult {
        val tables = paramTables ?: run {
            val query = connection.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            query.setString(1, paramSchema)
            val rs = query.executeQuery()
            val list = mutableListOf<String>()
            while (rs.next()) list.add(rs.getString("TABLE_NAME"))
            rs.close()
            list
        }

        val sb = StringBuilder()
        sb.appendLine("═══ Sample Data: $paramSchema (${tables.size} tables) ═══")
        sb.appendLine()

        for (table in tables) {
            try {
                val stmt = connection.createStatement()
                // maxRows and LIMIT both cap the sample at 3 rows.
                stmt.maxRows = 3
                // 식별자 안의 백틱은 두 번 써서 이스케이프
                val rs = stmt.executeQuery("SELECT * FROM `${table.replace("`", "``")}` LIMIT 3")

                val metaData = rs.metaData
                val colCount = metaData.columnCount
                val cols = (1..colCount).map { metaData.getColumnLabel(it) }

                val rows = mutableListOf<List<String>>()
                while (rs.next()) {
                    val row = (1..colCount).map { i ->
                        val v = rs.getString(i)
                        // Each value is cut to 50 characters. SQL NULL is printed as the text
                        // NULL, so it looks the same as a stored string "NULL".
                        v?.take(50) ?: "NULL"
                    }
                    rows.add(row)
                }
                rs.close()
                stmt.close()

                sb.appendLine("── $table (${rows.size} sample rows) ──")
                if (rows.isEmpty()) {
                    sb.appendLine("  (empty table)")
                } else {
                    // 컬럼 헤더
                    sb.appendLine("  " + cols.joinToString(" | "))
                    // 구분선
                    val widths = cols.map { "-".repeat(it.length.coerceAtLeast(4)) }
                    sb.appendLine("  " + widths.joinToString("-+-"))
                    // 데이터 행
                    for (row in rows) {
                        sb.appendLine("  " + row.joinToString(" | "))
                    }
                }
                sb.appendLine()
            } catch (e: Exception) {
                sb.appendLine("── $table ──")
                sb.appendLine("  ERROR: ${e.message}")
                sb.appendLine()
            }
        }

        sb.appendLine("=== COMPLETE: ${tables.size} tables sample data ===")
        return ToolResult(sb.toString())
    }

    // ============================================================
    // HLW 워크플로우 실행
    // ============================================================

    private suspend fun executeWorkflow(args: JsonObject): ToolResult {
        val workflowName = args["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required", isError = true)
        // The variables are read as a JSON string that holds an object, not as a nested object.
        val argsJson = args["variables"]?.jsonPrimitive?.contentOrNull

        val hlwRunner = runner
            ?: return ToolResult("HLW Runner not available", isError = true)
        val store = workflowStore
            ?: return ToolResult("Workflow Store not available", isError = true)

        // 워크플로우 조회 (첫 조회에 없으면 두 번째 조회로 fallback)
        val entity = store.findById(workflowName)
            ?: store.update(workflowName)
            ?: return ToolResult("Workflow not found: $workflowName", isError = true)

        // 워크플로우 JSON → HlwWorkflow 파싱
        val workflow = try {
            HlwParser.parse(entity.workflowJson)
        } catch (e: Exception) {
            return ToolResult("Failed to parse workflow JSON: ${e.message}", isError = true)
        }

        // variables JSON 문자열 → Map<String, JsonElement>
        val variables: Map<String, JsonElement> = if (argsJson != null) {
            try {
                Json.parseToJsonElement(argsJson).jsonObject.toMap()
            } catch (e: Exception) {
                emptyMap()
            }
        } else {
            emptyMap()
        }

        // Runner exceptions become an error result, so the caller gets text rather than a thrown
        // exception.
        return try {
            val result = hlwRunner.execute(workflow, variables)

            // 실행 결과 요약
            val status = result.status.name
            val nodeSummary = result.results.joinToString("\n") { r ->
                "  ${r.nodeId}: ${r.action} → ${r.status.name} (${r.durationMs}ms)"
            }
            val varsSummary = result.context.variables.entries.joinToString("\n") { (k, v) ->
                "  $k = ${v.toString().take(200)}"
            }

            ToolResult(
                "Workflow: ${workflow.name}\nStatus: $status\nDuration: ${result.duration}ms" +
                    "\n\nNode Results:\n$nodeSummary\n\nOutput Variables:\n$varsSummary"
            )
        } catch (e: Exception) {
            ToolResult("Workflow execution failed: ${e.message}", isError = true)
        }
    }

    private fun listWorkflows(args: JsonObject): ToolResult {
        val store = workflowStore
            ?: return ToolResult("Workflow Store not available", isError = true)

        val filter = args["filter"]?.jsonPrimitive?.contentOrNull

        // Only the first 50 entries are fetched, and the filter runs after that, so a matching
        // workflow beyond the first 50 is never listed.
        val entries = store.listByProject(limit = 50)
        val filtered = if (filter != null) {
            entries.filter { it.name.contains(filter, ignoreCase = true) }
        } else {
            entries
        }

        if (filtered.isEmpty()) {
            return ToolResult("No workflows found.")
        }

        val output = filtered.joinToString("\n") { e ->
            "- ${e.name} (${e.id}) | status=${e.status}"
        }
        return ToolResult("Workflows (${filtered.size}):\n$output")
    }

    // ============================================================
    // Knowledge 조회
    // ============================================================

    private fun listKnowledge(args: JsonObject): ToolResult {
        val store = knowledgeStore
            ?: return ToolResult("Knowledge system is disabled.", isError = true)

        val filter = args["filter"]?.jsonPrimitive?.contentOrNull
        val allEntries = store.buildCatalog(knowledgeId)

        if (allEntries.isEmpty()) {
            return ToolResult("No registered Knowledge documents.")
        }

        // A blank filter counts as no filter. The empty check above runs before filtering, so a
        // filter with no matches still returns the header with zero rows.
        val entries = if (!filter.isNullOrBlank()) {
            allEntries.filter {
                it.title.contains(filter, ignoreCase = true) ||
                (it.note?.contains(filter, ignoreCase = true) == true)
            }
        } else {
            allEntries
        }

        val table = buildString {
            appendLine("Knowledge documents (${entries.size}):")
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_KNOWLEDGE_LIST_TABLE_HEADER"))
            for (e in entries) {
                // Size in kilobytes with one decimal. For example, 1536 bytes gives "1.5KB".
                val sizeKb = "%.1fKB".format(e.contentSize / 1024.0)
                // Notes are cut to 60 characters. A missing note leaves an empty cell.
                val note = e.note?.take(60) ?: ""
                appendLine("| ${e.documentId} | ${e.title} | $note | $sizeKb |")
            }
        }

        println("[KNOWLEDGE-TOOL] List: ${entries.size}/${allEntries.size} docs (filter=${filter ?: "none"})")
        return ToolResult(table)
    }
}
