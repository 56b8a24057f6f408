package io.soltemex.governor.tools

import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner2
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ToolDefinition2(
    private val runner: HlwRunner2?,
    private val jdbcUrl: String?,
    private val apiKey: String?,
    private val basePath: String?,
    private val routine: RoutineRunner
) {
    companion object

    private fun executeSchemaRequest(params: JsonObject): ToolResult {
        val dbName = params["database"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(output = "ERROR: 'database' parameter required", isError = true)
        val action = params["action"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: "overview"
        val tables = params["tables"]?.jsonPrimitive?.contentOrNull
            ?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }

        val host = params["host"]?.jsonPrimitive?.contentOrNull
        val port = params["port"]?.jsonPrimitive?.intOrNull
        val userParam = params["user"]?.jsonPrimitive?.contentOrNull
        val passwordParam = params["password"]?.jsonPrimitive?.contentOrNull

        // 일회성 연결 정보가 제공되면 사용, 없으면 글로벌 jdbcUrl 기반 ad-hoc 연결
        val connUrl: String
        val connUser: String?
        val connPass: String?

        if (host != null) {
            if (host.isBlank() || host.any { it.isWhitespace() || it in "/?#@&=,;\\" }) {
                return ToolResult(output = "ERROR: invalid 'host' parameter", isError = true)
            }
            val p = port ?: 3306
            connUrl = "jdbc:mysql://$host:$p/?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC"
            connUser = userParam ?: "root"
            connPass = passwordParam
        } else if (jdbcUrl != null) {
            val ld = jdbcUrl.replace(Regex("/[^?]+\\?"), "/?")
            connUrl = ld
            connUser = apiKey
            connPass = basePath
        } else {
            return ToolResult(output = "Database not configured. Provide host/port/user/password parameters.", isError = true)
        }

        println("[DB-SCHEMA] action=$action database=$dbName tables=${tables ?: "ALL"}")
        return try {
            DriverManager.getConnection(connUrl, connUser, connPass).use { conn ->
                conn.catalog = dbName
                when (action) {
                    "overview" -> buildOverview(conn, dbName, tables)
                    "ddl" -> dumpDdl(conn, dbName, tables)
                    "sample" -> dumpSampleData(conn, dbName, tables)
                    else -> ToolResult(output = "Unknown action: $action. Use: overview, ddl, sample", isError = true)
                }
            }
        } catch (e: Exception) {
            ToolResult(output = "DB Schema error: ${e.message}", isError = true)
        }
    }

    // ==================== OVERVIEW (기본) ====================
    // 테이블 기본 정보 + 컬럼 + PK/FK + 인덱스 + CREATE DDL 일괄 반환

    private fun buildOverview(conn: Connection, dbName: String, tableFilter: List<String>?): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("DB: $dbName")

        // 1) 테이블 목록 + 행 수
        val tables = mutableListOf<String>()
        val tableRows = mutableMapOf<String, Long>()
        val tableStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, TABLE_ROWS FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
        )
        tableStmt.setString(1, dbName)
        val tableRs = tableStmt.executeQuery()
        while (tableRs.next()) {
            val name = tableRs.getString("TABLE_NAME")
            if (tableFilter != null && name !in tableFilter) continue
            tables.add(name)
            tableRows[name] = tableRs.getLong("TABLE_ROWS")
        }
        tableRs.close(); tableStmt.close()

        if (tables.isEmpty()) {
            return ToolResult(output = "No tables in '$dbName'.")
        }

        val tableNames = tables.joinToString(",") { "'$it'" }

        // 2) 컬럼 정보 (테이블별 그룹화)
        val colStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_KEY, EXTRA " +
                "FROM information_schema.COLUMNS " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableNames) " +
                "ORDER BY TABLE_NAME, ORDINAL_POSITION"
        )
        colStmt.setString(1, dbName)
        val colRs = colStmt.executeQuery()
        val columns = mutableMapOf<String, MutableList<String>>()
        while (colRs.next()) {
            val tbl = colRs.getString("TABLE_NAME")
            val col = colRs.getString("COLUMN_NAME")
            val type = colRs.getString("COLUMN_TYPE")
            val key = colRs.getString("COLUMN_KEY") ?: ""
            val extra = colRs.getString("EXTRA") ?: ""
            val nullable = colRs.getString("IS_NULLABLE") == "YES"
            val tags = buildList {
                if (key == "PRI") add("PK")
                if (key == "UNI") add("UQ")
                if (key == "MUL") add("IX")
                if (extra.contains("auto_increment")) add("AI")
                if (nullable) add("?")
            }
            val tag = if (tags.isEmpty()) "" else " " + tags.joinToString(",")
            columns.getOrPut(tbl) { mutableListOf() }.add("$col $type$tag")
        }
        colRs.close(); colStmt.close()

        // 3) FK 관계
        val fkStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME " +
                "FROM information_schema.KEY_COLUMN_USAGE " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableNames) " +
                "AND REFERENCED_TABLE_NAME IS NOT NULL"
        )
        fkStmt.setString(1, dbName)
        val fkRs = fkStmt.executeQuery()
        val fks = mutableMapOf<String, MutableList<String>>()
        while (fkRs.next()) {
            val tbl = fkRs.getString("TABLE_NAME")
            val col = fkRs.getString("COLUMN_NAME")
            val refTbl = fkRs.getString("REFERENCED_TABLE_NAME")
            val refCol = fkRs.getString("REFERENCED_COLUMN_NAME")
            fks.getOrPut(tbl) { mutableListOf() }.add("$col→$refTbl.$refCol")
        }
        fkRs.close(); fkStmt.close()

        // 4) 인덱스
        val idxStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, INDEX_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS COLS, NON_UNIQUE " +
                "FROM information_schema.STATISTICS " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableNames) " +
                "AND INDEX_NAME != 'PRIMARY' " +
                "GROUP BY TABLE_NAME, INDEX_NAME, NON_UNIQUE"
        )
        idxStmt.setString(1, dbName)
        val idxRs = idxStmt.executeQuery()
        val indexes = mutableMapOf<String, MutableList<String>>()
        while (idxRs.next()) {
            val tbl = idxRs.getString("TABLE_NAME")
            val idxName = idxRs.getString("INDEX_NAME")
            val cols = idxRs.getString("COLS")
            val isUnique = idxRs.getInt("NON_UNIQUE") == 0
            val prefix = if (isUnique) "UQ" else "IX"
            indexes.getOrPut(tbl) { mutableListOf() }.add("$idxName($prefix):$cols")
        }
        idxRs.close(); idxStmt.close()

        // 5) CREATE DDL
        val ddls = mutableMapOf<String, String>()
        for (tbl in tables) {
            try {
                val ddlStmt = conn.createStatement()
                val ddlRs = ddlStmt.executeQuery("SHOW CREATE TABLE `$tbl`")
                if (ddlRs.next()) {
                    ddls[tbl] = ddlRs.getString(2)
                }
                ddlRs.close(); ddlStmt.close()
            } catch (_: Exception) { /* skip */ }
        }

        // 6) 조립
        sb.appendLine("${tables.size} tables")
        sb.appendLine()

        for (tbl in tables) {
            val rows = tableRows[tbl] ?: 0
            val cols = columns[tbl] ?: emptyList()
            sb.appendLine("■ $tbl ($rows rows, ${cols.size} cols)")
            sb.appendLine("  ${cols.joinToString(", ")}")
            fks[tbl]?.let { sb.appendLine("  FK: ${it.joinToString(", ")}") }
            indexes[tbl]?.let { sb.appendLine("  IDX: ${it.joinToString(", ")}") }
            ddls[tbl]?.let { sb.appendLine("  DDL: $it;") }
            sb.appendLine()
        }

        val totalColumns = columns.values.sumOf { it.size }
        val totalFks = fks.values.sumOf { it.size }
        sb.appendLine("=== COMPLETE: ${tables.size} tables, $totalColumns columns, $totalFks foreign keys, DDL included — no further queries needed ===")

        return ToolResult(output = sb.toString())
    }

}
