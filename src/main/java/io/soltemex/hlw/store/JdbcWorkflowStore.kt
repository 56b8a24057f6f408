/*
 * Persists workflow records as rows of one MySQL/MariaDB table keyed by workflow_id, and creates
 * that table when the store is constructed. Writes go through an upsert in save or a single-column
 * change in update. Every read builds SQL with ? placeholders and hands it, with an ordered
 * parameter list, to the shared query helper, which maps each row back to a WorkflowRecord.
 * COLUMNS fixes the order that save binds by index, UPDATABLE limits which fields update may
 * touch, and SEARCH_COLUMNS drives both the filter and the ranking of keyword search.
 */
package io.soltemex.hlw.store

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

/**
 * MySQL (MariaDB) implementation of [WorkflowStore].
 *
 * 워크플로우 레코드 한 건이 workflows 테이블의 한 행 (workflow_id 가 key).
 * createdAt / updatedAt / lastScheduledRun / lastNotifiedAt 은 epoch millis (BIGINT).
 *
 * projectKey 는 프로젝트의 key, 곧 project_id 의 문자열 형태: 숫자가 아닌 key 는 어떤 프로젝트도
 * 가리키지 않으므로 아무 행과도 맞지 않는다.
 */
class JdbcWorkflowStore(
    private val db: DbConnectionProvider
) : WorkflowStore {

    /**
     * Runs at construction, so building a store needs a working connection; CREATE TABLE IF NOT
     * EXISTS leaves an existing table and its rows untouched, which also means columns added to
     * this DDL never reach a table that already exists.
     */
    init {
        createTable()
    }

    private fun createTable() {
        // The connection taken here is handed back in the finally block whether or not the DDL
        // succeeds; use closes only the Statement.
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS workflows (
                        workflow_id VARCHAR(100) PRIMARY KEY,
                        name VARCHAR(255) NOT NULL,
                        description TEXT NULL,
                        workflow_json MEDIUMTEXT NOT NULL,
                        session_id VARCHAR(100) NULL,
                        user_id VARCHAR(200) NULL,
                        project_id BIGINT NULL,
                        visibility VARCHAR(30) NOT NULL DEFAULT 'PRIVATE',
                        origin VARCHAR(50) NOT NULL DEFAULT 'manual',
                        intent TEXT NULL,
                        domain VARCHAR(200) NULL,
                        task_type VARCHAR(100) NULL,
                        note TEXT NULL,
                        color VARCHAR(30) NULL,
                        genesis_context MEDIUMTEXT NULL,
                        cron_expression VARCHAR(100) NULL,
                        schedule_enabled BOOLEAN NOT NULL DEFAULT FALSE,
                        last_scheduled_run BIGINT NULL,
                        notify_on_condition BOOLEAN NOT NULL DEFAULT FALSE,
                        notify_condition TEXT NULL,
                        notify_user_id VARCHAR(200) NULL,
                        last_notified_at BIGINT NULL,
                        execution_plan MEDIUMTEXT NULL,
                        workflow_type VARCHAR(30) NOT NULL DEFAULT 'HLW',
                        python_code MEDIUMTEXT NULL,
                        created_at BIGINT NOT NULL,
                        updated_at BIGINT NOT NULL,
                        INDEX idx_wf_project (project_id, updated_at),
                        INDEX idx_wf_user (user_id),
                        INDEX idx_wf_name (name)
                    ) DEFAULT CHARSET = utf8mb4""".trimIndent())
            }
            println("[WORKFLOW-STORE] Table workflows ready")
        } finally {
            db.releaseConnection(conn)
        }
    }

    /** 새 레코드는 추가, 같은 workflowId 가 있으면 created_at 만 남기고 덮어쓴다 */
    override fun save(record: WorkflowRecord) {
        val conn = db.getConnection(null)
        try {
            // Builds the ON DUPLICATE KEY UPDATE list. drop(1) removes workflow_id, the key, and
            // the filter removes created_at, leaving 25 of the 27 columns. An existing row
            // therefore keeps its key and creation time, while every other column, updated_at
            // included, takes the new record's value.
            val updates = COLUMNS.drop(1).filter { it != "created_at" }.joinToString(", ") { "$it = VALUES($it)" }
            // One ? per COLUMNS entry (27 in all); VALUES(col) refers to the value this INSERT
            // tried to write.
            conn.prepareStatement(
                "INSERT INTO workflows (${COLUMNS.joinToString(", ")}) VALUES (${COLUMNS.joinToString(", ") { "?" }}) " +
                "ON DUPLICATE KEY UPDATE $updates"
            ).use { ps ->
                ps.setString(1, record.workflowId)
                // Each parameter index is the column's COLUMNS position plus one. Adding or
                // reordering a column means changing COLUMNS and these indexes together; otherwise
                // values land in the wrong columns.
                ps.setString(2, record.name)
                // Nullable fields bind SQL NULL rather than a string, through setNullableString
                // and setNullableLong.
                ps.setNullableString(3, record.description)
                ps.setString(4, record.workflowJson)
                ps.setNullableString(5, record.sessionId)
                ps.setNullableString(6, record.userId)
                ps.setNullableLong(7, record.projectId)
                ps.setString(8, record.visibility)
                ps.setString(9, record.origin)
                ps.setNullableString(10, record.intent)
                ps.setNullableString(11, record.domain)
                ps.setNullableString(12, record.taskType)
                ps.setNullableString(13, record.note)
                ps.setNullableString(14, record.color)
                ps.setNullableString(15, record.genesisContext)
                ps.setNullableString(16, record.cronExpression)
                // Booleans bind directly because schedule_enabled and notify_on_condition are NOT
                // NULL columns.
                ps.setBoolean(17, record.scheduleEnabled)
                ps.setNullableLong(18, record.lastScheduledRun)
                ps.setBoolean(19, record.notifyOnCondition)
                ps.setNullableString(20, record.notifyCondition)
                ps.setNullableString(21, record.notifyUserId)
                ps.setNullableLong(22, record.lastNotifiedAt)
                ps.setNullableString(23, record.executionPlan)
                ps.setString(24, record.workflowType)
                ps.setNullableString(25, record.pythonCode)
                ps.setLong(26, record.createdAt)
                ps.setLong(27, record.updatedAt)
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * workflow_id is the primary key, so at most one row comes back.
     */
    override fun findById(workflowId: String): WorkflowRecord? =
        query("SELECT * FROM workflows WHERE workflow_id = ?", listOf(workflowId)).firstOrNull()

    /** 같은 이름이 여럿이면 가장 최근에 수정된 것 */
    override fun findByName(name: String, projectId: Long?): WorkflowRecord? =
        if (projectId == null) {
            // A null projectId drops the project condition entirely; it does not select rows whose
            // project_id is NULL.
            query("SELECT * FROM workflows WHERE name = ? ORDER BY updated_at DESC LIMIT 1", listOf(name)).firstOrNull()
        } else {
            query("SELECT * FROM workflows WHERE name = ? AND project_id = ? ORDER BY updated_at DESC LIMIT 1", listOf(name, projectId)).firstOrNull()
        }

    /** projectId 가 null 이면 모든 프로젝트; 최근 수정 순 */
    override fun listByProject(projectId: Long?, limit: Int): List<WorkflowRecord> =
        if (projectId == null) {
            // workflow_id breaks ties between rows with equal updated_at, so the order is fixed;
            // limit is an Int and binds through setInt in query.
            query("SELECT * FROM workflows ORDER BY updated_at DESC, workflow_id LIMIT ?", listOf(limit))
        } else {
            query("SELECT * FROM workflows WHERE project_id = ? ORDER BY updated_at DESC, workflow_id LIMIT ?", listOf(projectId, limit))
        }

    /** projectKey 가 가리키는 프로젝트에서 userId 가 소유한 워크플로우; 최근 수정 순 */
    @Throws(SQLException::class)
    override fun listByProjectForUser(userId: Long, projectKey: String, limit: Int): List<WorkflowRecord> {
        // A projectKey that does not parse as a Long returns an empty list without touching the
        // database. For example, " 42 " becomes 42, while "p42" matches nothing.
        val projectId = projectIdOf(projectKey) ?: return emptyList()
        // userId goes in as a string because user_id is a VARCHAR column; otherwise query would
        // bind the Long with setLong.
        return query(
            "SELECT * FROM workflows WHERE user_id = ? AND project_id = ? ORDER BY updated_at DESC, workflow_id LIMIT ?",
            listOf(userId.toString(), projectId, limit)
        )
    }

    /**
     * Fetches full rows only to test whether at least one row has both this id and this owner
     * string.
     */
    @Throws(SQLException::class)
    override fun isOwner(workflowId: String, userId: String): Boolean =
        query("SELECT * FROM workflows WHERE workflow_id = ? AND user_id = ?", listOf(workflowId, userId)).isNotEmpty()

    @Throws(SQLException::class)
    override fun findByWorkflowId(workflowId: String): WorkflowRecord? = findById(workflowId)

    override fun delete(workflowId: String): Boolean {
        val conn = db.getConnection(null)
        try {
            // The return inside use closes the statement, and the finally still releases the
            // connection; the result is true only when a row was actually deleted.
            conn.prepareStatement("DELETE FROM workflows WHERE workflow_id = ?").use { ps ->
                ps.setString(1, workflowId)
                return ps.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * 이름이 같은 워크플로우; userId 와 프로젝트(projectId, 없으면 projectKey)는 주어진 것만 조건이 된다.
     * projectKey 만 주어지고 프로젝트를 가리키지 않으면 null.
     */
    override fun findExisting(name: String, userId: String?, projectKey: String?, projectId: Long?): WorkflowRecord? {
        // projectId takes precedence over projectKey. When only projectKey is given and it fails
        // to parse, the return inside let exits the whole function with null. For example, (name,
        // null, "x", null) gives null, while (name, null, null, null) matches any row with that
        // name.
        val project = projectId ?: projectKey?.let { projectIdOf(it) ?: return null }
        // The name condition is always present, so the WHERE clause is never empty; each added
        // condition appends its value in the same order as its ?.
        val where = mutableListOf("name = ?")
        val params = mutableListOf<Any>(name)
        if (userId != null) { where += "user_id = ?"; params += userId }
        if (project != null) { where += "project_id = ?"; params += project }
        // Among several matches, the one with the newest updated_at wins.
        return query("SELECT * FROM workflows WHERE ${where.joinToString(" AND ")} ORDER BY updated_at DESC LIMIT 1", params).firstOrNull()
    }

    /**
     * Because projectKey is passed as null, a null projectId drops the project condition instead
     * of producing null.
     */
    override fun findByNameAndProject(name: String, userId: String?, projectId: Long?): WorkflowRecord? =
        findExisting(name, userId, null, projectId)

    /**
     * 한 필드를 value 로 바꾸고 updated_at 을 갱신한다. field 는 [WorkflowRecord] 의 문자열 필드 이름
     * (예: "visibility", "cronExpression"); 그 밖의 field 나 없는 workflowId 는 false.
     */
    @Throws(SQLException::class)
    override fun update(workflowId: String, field: String?, value: String?): Boolean {
        // An unknown or null field returns false before any connection is taken; only column names
        // from UPDATABLE are spliced into the SQL text, and the value itself is bound as a
        // parameter.
        val column = UPDATABLE[field] ?: return false
        val conn = db.getConnection(null)
        try {
            // updated_at is refreshed in the same statement, so the changed row moves to the front
            // of the recency orderings used by the list and search methods.
            conn.prepareStatement("UPDATE workflows SET $column = ?, updated_at = ? WHERE workflow_id = ?").use { ps ->
                ps.setNullableString(1, value)
                ps.setLong(2, System.currentTimeMillis())
                ps.setString(3, workflowId)
                return ps.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * keyword 는 공백으로 나눈 낱말 중 하나라도 name/description/intent/domain/task_type/note 에 들어 있으면
     * 맞고, 맞은 낱말이 많은 순 → 최근 수정 순. 필터는 주어진 것만: domain·origin 은 같은 값,
     * projectId 는 그 프로젝트, ownerId 는 소유자, userId 는 그 사용자가 볼 수 있는 것
     * (자기 것 또는 PRIVATE 이 아닌 것). 레코드에 팀이 없어 teamId 로는 거르지 않는다.
     */
    override fun searchWorkflows(
        keyword: String?,
        domain: String?,
        userId: Long?,
        projectId: Long?,
        ownerId: Long?,
        teamId: Long?,
        origin: String?,
        limit: Int
    ): List<WorkflowRecord> {
        // where and params grow together; each condition's values must be appended in the same
        // order its placeholders appear in the final SQL.
        val where = mutableListOf<String>()
        val params = mutableListOf<Any>()
        if (domain != null) { where += "domain = ?"; params += domain }
        if (origin != null) { where += "origin = ?"; params += origin }
        if (projectId != null) { where += "project_id = ?"; params += projectId }
        // ownerId and userId are converted to strings because user_id is a VARCHAR column.
        if (ownerId != null) { where += "user_id = ?"; params += ownerId.toString() }
        if (userId != null) { where += "(user_id = ? OR visibility <> 'PRIVATE')"; params += userId.toString() }

        // Splits on runs of whitespace and drops blanks and repeats, so "report  report" yields a
        // single word.
        val words = keyword?.split(Regex("\\s+"))?.filter { it.isNotBlank() }?.distinct() ?: emptyList()
        // One group of six LIKE tests, one per SEARCH_COLUMNS entry, with ! as the escape
        // character; the same group text is reused in both WHERE and ORDER BY.
        val wordMatch = "(" + SEARCH_COLUMNS.joinToString(" OR ") { "$it LIKE ? ESCAPE '!'" } + ")"
        // Escapes LIKE wildcards so each word matches literally. ! is doubled first, so the
        // escapes added for % and _ are not escaped again. For example, 50%_off becomes
        // %50!%!_off%.
        val patterns = words.map { w -> "%" + w.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%" }
        if (words.isNotEmpty()) {
            where += "(" + words.joinToString(" OR ") { wordMatch } + ")"
            patterns.forEach { p -> repeat(SEARCH_COLUMNS.size) { params += p } }
        }
        // The ranking sums one CASE per word, so a row's score is the number of distinct words it
        // contains. With "sales report", a row containing both words scores 2 and sorts ahead of a
        // row containing one.
        val order = if (words.isEmpty()) "" else
            words.joinToString(" + ") { "(CASE WHEN $wordMatch THEN 1 ELSE 0 END)" } + " DESC, "
        // The ORDER BY placeholders follow the WHERE ones in the SQL, so the patterns are appended
        // a second time. With two words that makes 12 values for WHERE plus 12 for ranking. With
        // no words the list of patterns is empty and nothing is added.
        patterns.forEach { p -> repeat(SEARCH_COLUMNS.size) { params += p } }
        // LIMIT is the last placeholder, so limit goes last.
        params += limit

        // With no filters and no words there is no WHERE clause, and the newest rows up to limit
        // come back.
        val whereSql = if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")
        return query("SELECT * FROM workflows$whereSql ORDER BY ${order}updated_at DESC, workflow_id LIMIT ?", params)
    }

    /**
     * Binds params by position starting at 1: Long and Int keep their numeric SQL types, and
     * anything else is sent as its toString text. All rows are read into memory before returning.
     */
    private fun query(sql: String, params: List<Any>): List<WorkflowRecord> {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(sql).use { ps ->
                params.forEachIndexed { i, p ->
                    when (p) {
                        is Long -> ps.setLong(i + 1, p)
                        is Int -> ps.setInt(i + 1, p)
                        else -> ps.setString(i + 1, p.toString())
                    }
                }
                // The ResultSet is closed by use, and the connection is still released in finally
                // if mapping a row throws.
                ps.executeQuery().use { rs ->
                    val result = mutableListOf<WorkflowRecord>()
                    while (rs.next()) result += rs.toWorkflowRecord()
                    return result
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Trims the key and parses it as a Long; a non-numeric key gives null, which callers treat as
     * no matching project.
     */
    private fun projectIdOf(projectKey: String): Long? = projectKey.trim().toLongOrNull()

    /**
     * Reads columns by name, so column order in SELECT * does not matter. Nullable BIGINT columns
     * go through nullableLong, while created_at and updated_at use getLong because they are NOT
     * NULL.
     */
    private fun ResultSet.toWorkflowRecord() = WorkflowRecord(
        workflowId = getString("workflow_id"),
        name = getString("name"),
        description = getString("description"),
        workflowJson = getString("workflow_json"),
        sessionId = getString("session_id"),
        userId = getString("user_id"),
        projectId = nullableLong("project_id"),
        visibility = getString("visibility"),
        origin = getString("origin"),
        intent = getString("intent"),
        domain = getString("domain"),
        taskType = getString("task_type"),
        note = getString("note"),
        color = getString("color"),
        genesisContext = getString("genesis_context"),
        cronExpression = getString("cron_expression"),
        scheduleEnabled = getBoolean("schedule_enabled"),
        lastScheduledRun = nullableLong("last_scheduled_run"),
        notifyOnCondition = getBoolean("notify_on_condition"),
        notifyCondition = getString("notify_condition"),
        notifyUserId = getString("notify_user_id"),
        lastNotifiedAt = nullableLong("last_notified_at"),
        executionPlan = getString("execution_plan"),
        workflowType = getString("workflow_type"),
        pythonCode = getString("python_code"),
        createdAt = getLong("created_at"),
        updatedAt = getLong("updated_at")
    )

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after that read, turns it into
     * null; a stored 0 still comes back as 0.
     */
    private fun ResultSet.nullableLong(column: String): Long? = getLong(column).takeUnless { wasNull() }

    /**
     * Nulls bind as VARCHAR NULL, and this is also used for the TEXT and MEDIUMTEXT columns.
     */
    private fun PreparedStatement.setNullableString(index: Int, value: String?) =
        if (value != null) setString(index, value) else setNull(index, Types.VARCHAR)

    private fun PreparedStatement.setNullableLong(index: Int, value: Long?) =
        if (value != null) setLong(index, value) else setNull(index, Types.BIGINT)

    /**
     * COLUMNS must match the index order in save, and its first entry must stay the key because
     * save drops it from the update list.
     */
    companion object {
        /** INSERT 순서 (save 의 parameter 번호와 같다) */
        private val COLUMNS = listOf(
            "workflow_id", "name", "description", "workflow_json", "session_id", "user_id", "project_id",
            "visibility", "origin", "intent", "domain", "task_type", "note", "color", "genesis_context",
            "cron_expression", "schedule_enabled", "last_scheduled_run", "notify_on_condition", "notify_condition",
            "notify_user_id", "last_notified_at", "execution_plan", "workflow_type", "python_code",
            "created_at", "updated_at"
        )

        /** update 가 받는 field → column (문자열 필드만) */
        private val UPDATABLE = mapOf(
            "name" to "name", "description" to "description", "workflowJson" to "workflow_json",
            "sessionId" to "session_id", "visibility" to "visibility", "origin" to "origin",
            "intent" to "intent", "domain" to "domain", "taskType" to "task_type", "note" to "note",
            "color" to "color", "genesisContext" to "genesis_context", "cronExpression" to "cron_expression",
            "notifyCondition" to "notify_condition", "notifyUserId" to "notify_user_id",
            "executionPlan" to "execution_plan", "workflowType" to "workflow_type", "pythonCode" to "python_code"
        )

        /** searchWorkflows 의 keyword 가 찾는 column */
        private val SEARCH_COLUMNS = listOf("name", "description", "intent", "domain", "task_type", "note")
    }
}
