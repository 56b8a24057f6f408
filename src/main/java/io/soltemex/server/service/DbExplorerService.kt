/*
 * Opens JDBC connections from connect requests, keeps each one in a concurrent map under a
 * generated id, and serves catalog browsing and SQL execution against a connection looked up by
 * that id, so connect must succeed before any other call. Every lookup goes through getConnection,
 * which refreshes the entry's lastUsed time under the entry's lock. A daemon thread wakes every
 * minute and closes entries whose lastUsed is older than the idle limit, taking the same lock.
 * Queries are screened by a regex for schema-changing keywords, then routed by their first word
 * into result-set or update-count handling.
 */
package io.soltemex.server.service

import io.soltemex.server.routes.DbColumnInfo
import io.soltemex.server.routes.DbColumnMeta
import io.soltemex.server.routes.DbConnectRequest
import io.soltemex.server.routes.DbConnectResponse
import io.soltemex.server.routes.DbQueryRequest
import io.soltemex.server.routes.DbQueryResponse
import io.soltemex.server.routes.DbSchemaInfo
import io.soltemex.server.routes.DbTableInfo

import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.slf4j.LoggerFactory

/**
 * DB Explorer Service
 *
 * JDBC 기반 DB 연결 관리 + 카탈로그 조회 (스키마/테이블/컬럼) + SQL 쿼리 실행.
 *
 * - ConcurrentHashMap 기반 연결 풀
 * - DDL 차단 (DROP, TRUNCATE, ALTER, CREATE, RENAME)
 * - SELECT maxRows 제한
 * - 유휴 연결 자동 정리 (10분)
 */
class DbExplorerService {

    private val logger = LoggerFactory.getLogger(DbExplorerService::class.java)

    /**
     * DDL_PATTERN matches, case-insensitively, at the start of the text or right after any
     * semicolon, optional whitespace and then any run of block comments, "--" line comments or "#"
     * line comments (each followed by whitespace), and then one of the five keywords as a whole
     * word. DOT_MATCHES_ALL lets a block comment span lines, and the possessive and atomic parts
     * stop backtracking once a comment has been consumed.
     */
    companion object {
        // This is ten minutes in milliseconds (600000). The check only runs once a minute, so an
        // idle connection can stay open for up to about eleven minutes.
        private const val IDLE_TIMEOUT_MS = 10 * 60 * 1000L  // 10분

        // DDL 차단 패턴
        private val DDL_PATTERN = Regex("""(^|;)\s*+((?>/\*.*?\*/|--[^\n]*+|#[^\n]*+)\s*+)*+(DROP|TRUNCATE|ALTER|CREATE|RENAME)\b""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

        // 드라이버별 JDBC 설정
        data class DriverConfig(
            val className: String,
            val urlPattern: String  // %s = host, %d = port, %s = database
        )

        // Keys are lowercase because connect lowercases the driver name before the lookup. mariadb
        // reuses the MySQL Connector/J class and URL. The sqlite and h2 patterns have a single %s,
        // so only the database value is filled in.
        private val DRIVER_CONFIGS = mapOf(
            "mysql" to DriverConfig(
                "com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://%s:%d/%s?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            ),
            "mariadb" to DriverConfig(
                "com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://%s:%d/%s?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            ),
            "postgresql" to DriverConfig(
                "org.postgresql.Driver",
                "jdbc:postgresql://%s:%d/%s"
            ),
            "oracle" to DriverConfig(
                "oracle.jdbc.OracleDriver",
                "jdbc:oracle:thin:@%s:%d:%s"
            ),
            "sqlserver" to DriverConfig(
                "com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "jdbc:sqlserver://%s:%d;databaseName=%s;encrypt=true;trustServerCertificate=true"
            ),
            "sqlite" to DriverConfig(
                "org.sqlite.JDBC",
                "jdbc:sqlite:%s"
            ),
            "h2" to DriverConfig(
                "org.h2.Driver",
                "jdbc:h2:%s"
            )
        )
    }

    // 연결 풀: connectionId → ConnectionEntry
    private val connections = ConcurrentHashMap<String, ConnectionEntry>()

    /**
     * Each service instance starts its own cleanup thread. It is a daemon, so it does not keep the
     * JVM running.
     */
    init {
        // 유휴 연결 정리 스레드
        Thread({ cleanupLoop() }, "db-explorer-cleanup").apply {
            isDaemon = true
            start()
        }
    }

    // ========================================================================
    // Connection Management
    // ========================================================================

    /**
     * DB 연결 생성
     *
     * @param request 연결 요청 (driver, host, port, database, username, password)
     * @return 연결 ID + 서버 버전 정보
     */
    fun connect(request: DbConnectRequest): DbConnectResponse {
        // Elapsed time covers the driver load, the connect and the metadata read, not just the
        // network handshake.
        val startTime = System.currentTimeMillis()
        val driverKey = request.driver.lowercase()
        val config = DRIVER_CONFIGS[driverKey]
            ?: throw IllegalArgumentException("Unsupported driver: ${request.driver}. Supported: ${DRIVER_CONFIGS.keys}")

        // 드라이버 클래스 로드
        try {
            // Loading the class registers the driver with DriverManager for drivers that don't
            // self-register. A missing jar becomes an IllegalStateException instead of a
            // ClassNotFoundException.
            Class.forName(config.className)
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException("JDBC driver not found: ${config.className}. Add the dependency to build.gradle.kts")
        }

        // SQLite/H2는 database가 파일 경로
        val url = if (driverKey in setOf("sqlite", "h2")) {
            // For file-based drivers only ';', '?' and control characters are refused, because the
            // path may contain '/'. For example, "data/app.db" becomes "jdbc:sqlite:data/app.db".
            requireUrlComponent("database", request.database, ";?")
            config.urlPattern.format(request.database)
        } else {
            requireUrlComponent("host", request.host, "/?;&#@")
            requireUrlComponent("database", request.database, "/?;&#@")
            config.urlPattern.format(request.host, request.port, request.database)
        }

        // A blank username or password is left unset, so the driver falls back to its own default
        // for that property.
        val props = Properties().apply {
            if (request.username.isNotBlank()) setProperty("user", request.username)
            if (request.password.isNotBlank()) setProperty("password", request.password)
        }

        val connection: Connection
        try {
            // Only SQLException is wrapped, and the new exception carries just the message text,
            // not the cause.
            connection = DriverManager.getConnection(url, props)
            // 연결 유효성 검증
            connection.isValid(5)
        } catch (e: SQLException) {
            throw IllegalStateException("Connection failed: ${e.message}")
        }

        // 서버 버전 조회
        val serverVersion = try {
            // A failure to read the product name or version does not fail the connect; the
            // response then reports "Unknown".
            val meta = connection.metaData
            "${meta.databaseProductName} ${meta.databaseProductVersion}"
        } catch (e: Exception) { "Unknown" }

        // 연결 저장
        val connectionId = "conn-${UUID.randomUUID().toString().take(8)}"
        // The id is "conn-" followed by the first eight characters of a random UUID. The new
        // entry's lastUsed defaults to the current time, so the idle timer starts here.
        connections[connectionId] = ConnectionEntry(
            connection = connection,
            driver = request.driver,
            host = request.host,
            port = request.port,
            database = request.database
        )

        val elapsed = System.currentTimeMillis() - startTime
        logger.info("[DbExplorer] Connected: $connectionId → ${request.driver}://${request.host}:${request.port}/${request.database} (${elapsed}ms)")
        return DbConnectResponse(connectionId, serverVersion, elapsed)
    }

    /**
     * DB 연결 해제
     */
    fun disconnect(connectionId: String): Boolean {
        // The entry is removed before close, so later lookups fail with "not found" even if close
        // throws. The result is false both for an unknown id and for a failed close.
        val entry = connections.remove(connectionId) ?: return false
        return try {
            entry.connection.close()
            logger.info("[DbExplorer] Disconnected: $connectionId")
            true
        } catch (e: Exception) {
            logger.warn("[DbExplorer] Error closing connection $connectionId: ${e.message}")
            false
        }
    }

    // ========================================================================
    // Catalog Browsing
    // ========================================================================

    /**
     * 스키마(데이터베이스) 목록 조회
     *
     * - MySQL/MariaDB: SHOW DATABASES 기반 (getCatalogs)
     * - PostgreSQL/Oracle: SCHEMA 기반 (getSchemas)
     * - 둘 다 없으면 연결된 database 이름으로 대체
     */
    fun listSchemas(connectionId: String): List<DbSchemaInfo> {
        // getConnection throws for an unknown or closed id and refreshes lastUsed, which keeps a
        // browsed connection from being reaped.
        val conn = getConnection(connectionId)
        val meta = conn.metaData
        val schemas = mutableListOf<DbSchemaInfo>()

        // 1. 카탈로그 조회 (MySQL은 getCatalogs가 SHOW DATABASES에 매핑)
        try {
            // Catalogs are tried first. Names in the system set are skipped regardless of case,
            // and each kept catalog costs an extra getTables call to count its tables.
            meta.catalogs.use { rs ->
                while (rs.next()) {
                    val catalog = rs.getString("TABLE_CAT")
                    val systemCatalogs = setOf("information_schema", "performance_schema", "mysql", "sys")
                    if (catalog.lowercase() !in systemCatalogs) {
                        schemas.add(DbSchemaInfo(
                            catalog = catalog,
                            schema = null,
                            tableCount = countTables(meta, catalog, null)
                        ))
                    }
                }
            }
        } catch (_: Exception) { /* Ignore */ }

        // 2. 스키마 조회 (PostgreSQL, Oracle 등)
        if (schemas.isEmpty()) {
            // This branch runs only when the catalog pass added nothing, whether because the
            // driver returned no catalogs, all were system ones, or the call threw.
            try {
                meta.schemas.use { rs ->
                    while (rs.next()) {
                        val schema = rs.getString("TABLE_SCHEM")
                        // TABLE_CATALOG is read separately and becomes null if the driver's result
                        // lacks it, so the schema can still be listed.
                        val catalog = try { rs.getString("TABLE_CATALOG") } catch (_: Exception) { null }
                        val systemSchemas = setOf("information_schema", "pg_catalog", "pg_toast")
                        if (schema.lowercase() !in systemSchemas) {
                            schemas.add(DbSchemaInfo(
                                catalog = catalog,
                                schema = schema,
                                tableCount = countTables(meta, catalog, schema)
                            ))
                        }
                    }
                }
            } catch (_: Exception) { /* Ignore */ }
        }

        // 3. 카탈로그/스키마가 없으면 (SQLite/H2 등) 연결된 database 이름을 사용
        if (schemas.isEmpty()) {
            // This is the last fallback. The !! relies on getConnection having just found the
            // entry, and for SQLite or H2 the file path from connect is used as the catalog name.
            val entry = connections[connectionId]!!
            schemas.add(DbSchemaInfo(
                catalog = entry.database,
                schema = null,
                tableCount = countTables(meta, entry.database, null)
            ))
        }

        return schemas
    }

    /**
     * 테이블/뷰 목록 조회
     */
    fun listTables(connectionId: String, catalog: String?, schema: String?): List<DbTableInfo> {
        val conn = getConnection(connectionId)
        val meta = conn.metaData
        val tables = mutableListOf<DbTableInfo>()

        // "%" matches every table name, and only TABLE and VIEW types are returned. Under JDBC, a
        // null catalog or schema means that filter is not applied.
        meta.getTables(catalog, schema, "%", arrayOf("TABLE", "VIEW")).use { rs ->
            while (rs.next()) {
                tables.add(DbTableInfo(
                    name = rs.getString("TABLE_NAME"),
                    type = rs.getString("TABLE_TYPE"),
                    catalog = try { rs.getString("TABLE_CAT") } catch (_: Exception) { null },
                    schema = try { rs.getString("TABLE_SCHEM") } catch (_: Exception) { null },
                    remarks = try { rs.getString("REMARKS") } catch (_: Exception) { null }
                ))
            }
        }

        // Sorting by type and then name puts all TABLE rows before VIEW rows, each group in
        // alphabetical order.
        return tables.sortedWith(compareBy({ it.type }, { it.name }))
    }

    /**
     * 컬럼 목록 조회 (PK, FK 정보 포함)
     */
    fun listColumns(connectionId: String, catalog: String?, schema: String?, table: String): List<DbColumnInfo> {
        val conn = getConnection(connectionId)
        val meta = conn.metaData

        // PK 수집
        val pkColumns = mutableSetOf<String>()
        try {
            // A failed primary-key lookup is swallowed, and every column then reports isPrimaryKey
            // false.
            meta.getPrimaryKeys(catalog, schema, table).use { rs ->
                while (rs.next()) {
                    pkColumns.add(rs.getString("COLUMN_NAME"))
                }
            }
        } catch (_: Exception) { /* Ignore */ }

        // FK 수집
        val fkColumns = mutableMapOf<String, String>()
        try {
            // Each foreign-key column maps to "pkTable.pkColumn". If one column appears in several
            // imported keys, the last row read wins.
            meta.getImportedKeys(catalog, schema, table).use { rs ->
                while (rs.next()) {
                    val fkCol = rs.getString("FKCOLUMN_NAME")
                    val pkTable = rs.getString("PKTABLE_NAME")
                    val pkCol = rs.getString("PKCOLUMN_NAME")
                    fkColumns[fkCol] = "$pkTable.$pkCol"
                }
            }
        } catch (_: Exception) { /* Ignore */ }

        // 컬럼 메타데이터
        val columns = mutableListOf<DbColumnInfo>()
        // Unlike the key lookups, a getColumns failure is not caught and propagates to the caller.
        meta.getColumns(catalog, schema, table, "%").use { rs ->
            while (rs.next()) {
                val colName = rs.getString("COLUMN_NAME")
                columns.add(DbColumnInfo(
                    name = colName,
                    type = rs.getString("TYPE_NAME"),
                    size = rs.getInt("COLUMN_SIZE"),
                    nullable = rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable,
                    isPrimaryKey = colName in pkColumns,
                    isForeignKey = fkColumns[colName],
                    defaultValue = rs.getString("COLUMN_DEF"),
                    remarks = try { rs.getString("REMARKS") } catch (_: Exception) { null }
                ))
            }
        }

        return columns
    }

    // ========================================================================
    // Query Execution
    // ========================================================================

    /**
     * SQL 쿼리 실행
     *
     * 보안:
     * - DDL 차단 (DROP, TRUNCATE, ALTER, CREATE, RENAME)
     * - SELECT: maxRows 제한, 타임아웃
     * - INSERT/UPDATE/DELETE/기타: 영향 행 수 반환
     *
     * @param connectionId 연결 ID
     * @param request 쿼리 요청
     * @return 쿼리 결과 (컬럼 정보, 행 데이터, 메타 정보)
     */
    fun executeQuery(connectionId: String, request: DbQueryRequest): DbQueryResponse {
        // The lookup comes before the blank check, so an unknown id throws even for empty SQL.
        val conn = getConnection(connectionId)
        val startTime = System.currentTimeMillis()
        val sql = request.sql.trim()

        // 빈 SQL 체크
        if (sql.isBlank()) {
            return DbQueryResponse(
                sqlType = "EMPTY",
                error = "SQL is empty"
            )
        }

        // DDL 차단 (DROP/TRUNCATE/ALTER/CREATE/RENAME)
        if (DDL_PATTERN.containsMatchIn(sql)) {
            // Blocked and empty statements come back as a response with an error field rather than
            // as an exception.
            return DbQueryResponse(
                sqlType = "DDL",
                error = "DDL statements (DROP, TRUNCATE, ALTER, CREATE, RENAME) are blocked for safety"
            )
        }

        // 스키마 설정 (MySQL/MariaDB는 getCatalogs 기반 → setCatalog가 올바른 메서드)
        if (request.catalog != null) {
            // The catalog is set on the pooled connection itself, so it stays selected for later
            // queries on the same id.
            try { conn.catalog = request.catalog } catch (e: Exception) {
                return DbQueryResponse(
                    sqlType = "OTHER",
                    error = "Cannot select catalog ${request.catalog}: ${e.message}"
                )
            }
        }

        // Classification uses the trimmed text, so leading whitespace does not hide the first
        // word.
        val sqlType = classifyStatement(sql)

        return try {
            // use closes the statement, and with it any open result set, on every path.
            conn.createStatement().use { stmt ->
                stmt.queryTimeout = request.timeout
                if (sqlType == "SELECT") {
                    // One extra row is requested so hasMore can be detected. For example, maxRows
                    // 100 sets a driver limit of 101.
                    stmt.maxRows = request.maxRows + 1
                }

                // For SELECT-class statements, short-circuit evaluation skips execute and the
                // query runs once through executeQuery. For others, execute returns true when the
                // first result is a result set (e.g. a statement starting with WITH), which is
                // then read via stmt.resultSet; otherwise the update count is returned.
                if (sqlType == "SELECT" || stmt.execute(sql)) {
                    // SELECT: 결과셋 반환
                    (if (sqlType == "SELECT") stmt.executeQuery(sql) else stmt.resultSet).use { rs ->
                        val metaData = rs.metaData
                        val colCount = metaData.columnCount

                        // JDBC columns are 1-based. getColumnLabel returns aliases, and display
                        // size is capped at 500.
                        val columns = (1..colCount).map { i ->
                            DbColumnMeta(
                                name = metaData.getColumnLabel(i),
                                type = metaData.getColumnTypeName(i),
                                displaySize = metaData.getColumnDisplaySize(i).coerceAtMost(500)
                            )
                        }

                        val rows = mutableListOf<List<String?>>()
                        var rowCount = 0
                        // rowCount is tested before rs.next, so the loop never consumes the extra
                        // row. It is left for the hasMore check below.
                        while (rowCount < request.maxRows && rs.next()) {
                            // Every value is read as a string, and SQL NULL comes back as null.
                            rows.add((1..colCount).map { i -> rs.getString(i) })
                            rowCount++
                        }

                        // For a SELECT, hasMore is true exactly when row maxRows+1 exists. For
                        // other statements no maxRows was set, so it just reports whether any
                        // further row follows.
                        val hasMore = try {
                            rs.next() // 남은 행이 있는지 확인
                        } catch (_: Exception) { false }

                        val elapsed = System.currentTimeMillis() - startTime
                        DbQueryResponse(
                            sqlType = sqlType, columns = columns, rows = rows,
                            rowCount = rowCount, executionTimeMs = elapsed,
                            hasMore = hasMore
                        )
                    }
                } else {
                    // INSERT/UPDATE/DELETE/기타
                    val affected = stmt.updateCount
                    val elapsed = System.currentTimeMillis() - startTime
                    DbQueryResponse(
                        sqlType = sqlType, updateCount = affected,
                        executionTimeMs = elapsed
                    )
                }
            }
        } catch (e: SQLException) {
            // Only SQLException becomes an error response. Other exceptions propagate to the
            // caller.
            val elapsed = System.currentTimeMillis() - startTime
            DbQueryResponse(
                sqlType = sqlType, executionTimeMs = elapsed,
                error = "SQL Error [${e.errorCode}]: ${e.message}"
            )
        }
    }

    // ========================================================================
    // Internal Helpers
    // ========================================================================

    private fun getConnection(connectionId: String): Connection {
        val entry = connections[connectionId]
            ?: throw IllegalArgumentException("Connection not found: $connectionId. Please connect first.")
        // Locking the entry pairs with closeIdleConnections, so refreshing lastUsed and the idle
        // close cannot interleave on the same entry.
        synchronized(entry) {
        entry.lastUsed = System.currentTimeMillis()
        if (entry.connection.isClosed) {
            connections.remove(connectionId)
            throw IllegalStateException("Connection $connectionId is closed. Please reconnect.")
        }
        }
        return entry.connection
    }

    private fun requireUrlComponent(name: String, value: String, forbidden: String) {
        // isISOControl also refuses characters such as newline, tab and NUL, in addition to the
        // explicit list.
        val bad = value.firstOrNull { it in forbidden || it.isISOControl() }
        if (bad != null) {
            throw IllegalArgumentException("Invalid character '$bad' in $name")
        }
    }

    /**
     * Any metadata error yields 0, so a failed count looks the same as an empty schema.
     */
    private fun countTables(meta: DatabaseMetaData, catalog: String?, schema: String?): Int {
        return try {
            var count = 0
            meta.getTables(catalog, schema, "%", arrayOf("TABLE", "VIEW")).use { rs ->
                while (rs.next()) count++
            }
            count
        } catch (_: Exception) { 0 }
    }

    private fun classifyStatement(sql: String): String {
        // This takes the first whitespace-separated token in upper case. For example, "select *
        // from t" gives "SELECT", "explain …" also maps to SELECT, and "(SELECT 1)" or "WITH x …"
        // fall through to "OTHER".
        val firstWord = sql.trimStart().split(Regex("\\s+"), limit = 2).firstOrNull()?.uppercase() ?: ""
        return when (firstWord) {
            "SELECT", "EXPLAIN", "DESC", "SHOW", "DESCRIBE" -> "SELECT"
            "INSERT" -> "INSERT"
            "UPDATE" -> "UPDATE"
            "DELETE" -> "DELETE"
            else -> "OTHER"
        }
    }

    private fun cleanupLoop() {
        while (true) {
            try {
                // An interrupt during sleep ends the loop and the thread. Nothing else stops it.
                Thread.sleep(60_000) // 1분마다 점검
                closeIdleConnections()
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun closeIdleConnections() {
        val now = System.currentTimeMillis()
        // The idle filter works on a snapshot read of the volatile lastUsed. Each candidate is
        // rechecked under its lock, because getConnection may have refreshed it in between.
        connections.entries
            .filter { (_, entry) -> now - entry.lastUsed > IDLE_TIMEOUT_MS }
            .forEach { (id, entry) ->
                synchronized(entry) {
                // return@forEach skips only this entry, leaving a connection that was used after
                // the first check open.
                if (System.currentTimeMillis() - entry.lastUsed <= IDLE_TIMEOUT_MS) return@forEach
                try {
                    entry.connection.close()
                    connections.remove(id)
                    logger.info("[DbExplorer] Idle connection closed: $id")
                } catch (e: Exception) {
                    logger.warn("[DbExplorer] Error closing idle connection $id: ${e.message}")
                    // The entry is dropped from the map even when close throws, so later lookups
                    // report "not found".
                    connections.remove(id)
                }
                }
            }
    }

    /**
     * 연결 엔트리
     */
    data class ConnectionEntry(
        val connection: Connection,
        val driver: String,
        val host: String,
        val port: Int,
        val database: String,
        @Volatile var lastUsed: Long = System.currentTimeMillis()
    )
}
