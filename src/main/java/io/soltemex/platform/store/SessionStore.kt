/*
 * Persists chat sessions and their messages in two relational tables, using connections borrowed
 * from DbConnectionProvider. Construction creates the schema and adds any newer columns, so every
 * later method can assume the tables exist. Each method that reaches the database borrows a
 * connection with getConnection(null), runs one statement or batch, and hands the connection back
 * in a finally block, so no connection is kept between calls. saveSession writes a session row
 * whole, while the update methods change a single column, and reads turn rows back into records
 * through the private toSessionRecord extension. Messages belong to their session row and are
 * removed along with it through the foreign key.
 */
package io.soltemex.platform.store

import io.soltemex.execution.impl.DbConnectionProvider

/**
 * SessionStore - JDBC Implementation
 *
 * 세션과 대화 메시지를 RDB 에 저장한다.
 * user_id FK 가 없으므로 users 테이블 없는 환경에서도 동작.
 */
class SessionStore(
    private val provider: DbConnectionProvider
) : SessionRepository {

    /**
     * Schema setup runs once for each instance, before any other method can be called. A failure
     * that is not caught inside createTables makes the constructor throw.
     */
    init {
        createTables()
    }

    private fun createTables() {
        val conn = provider.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS sessions (
                        session_id VARCHAR(100) PRIMARY KEY,
                        user_id VARCHAR(200) NOT NULL,
                        project_id BIGINT NULL,
                        title VARCHAR(500) NULL,
                        role VARCHAR(50) DEFAULT 'user',
                        created_at BIGINT NOT NULL,
                        last_active_at BIGINT NOT NULL
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS session_messages (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        session_id VARCHAR(100) NOT NULL,
                        role VARCHAR(20) NOT NULL,
                        content TEXT NOT NULL,
                        timestamp BIGINT NOT NULL,
                        FOREIGN KEY (session_id) REFERENCES sessions(session_id) ON DELETE CASCADE
                    )""".trimIndent())

                // This statement has no IF NOT EXISTS guard, so on a later start the index already
                // exists and the statement fails. The empty catch lets construction carry on.
                try {
                    stmt.execute("CREATE INDEX idx_sm_session ON session_messages(session_id, timestamp)")
                } catch (_: Exception) {}

                // Migration: add workflow_state column if missing
                try {
                    // Each ALTER sits in its own try, so when one column already exists, that
                    // failure does not stop the ALTERs after it from running.
                    stmt.execute("ALTER TABLE sessions ADD COLUMN workflow_state TEXT NULL")
                } catch (_: Exception) {}

                // Migration: add last_viewed_at column if missing
                try {
                    stmt.execute("ALTER TABLE sessions ADD COLUMN last_viewed_at BIGINT NULL")
                } catch (_: Exception) {}

                // Migration: add color column if missing
                try {
                    stmt.execute("ALTER TABLE sessions ADD COLUMN color VARCHAR(30) NULL")
                } catch (_: Exception) {}
            }
        } finally {
            // The connection is returned even when a CREATE statement throws, so a failed setup
            // does not keep the connection.
            provider.releaseConnection(conn)
        }
    }

    /**
     * All ten columns are overwritten from the record, created_at included. A caller that updates
     * an existing session must pass its original createdAt, or that value is replaced.
     */
    override fun saveSession(record: SessionRecord) {
        val conn = provider.getConnection(null)
        try {
            // An upsert in place: deleting the row first would cascade to session_messages
            // (ON DELETE CASCADE) and erase the stored conversation of an existing session.
            conn.prepareStatement("""
                INSERT INTO sessions (session_id, user_id, project_id, title, role, created_at, last_active_at, workflow_state, last_viewed_at, color)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE user_id = VALUES(user_id), project_id = VALUES(project_id), title = VALUES(title),
                    role = VALUES(role), created_at = VALUES(created_at), last_active_at = VALUES(last_active_at),
                    workflow_state = VALUES(workflow_state), last_viewed_at = VALUES(last_viewed_at), color = VALUES(color)
            """.trimIndent()).use { ps ->
            ps.setString(1, record.sessionId)
            ps.setString(2, record.userId)
            // The nullable fields are bound with setNull and an explicit SQL type, because setLong
            // and setString expect a value. For example, a projectId of null writes NULL, and 42
            // writes 42.
            if (record.projectId != null) ps.setLong(3, record.projectId)
            else ps.setNull(3, java.sql.Types.BIGINT)
            ps.setString(4, record.title)
            ps.setString(5, record.role)
            ps.setLong(6, record.createdAt)
            ps.setLong(7, record.lastActiveAt)
            if (record.workflowState != null) ps.setString(8, record.workflowState)
            else ps.setNull(8, java.sql.Types.VARCHAR)
            if (record.lastViewedAt != null) ps.setLong(9, record.lastViewedAt)
            else ps.setNull(9, java.sql.Types.BIGINT)
            if (record.color != null) ps.setString(10, record.color)
            else ps.setNull(10, java.sql.Types.VARCHAR)
            ps.executeUpdate()
            }
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * The update count is ignored, so an unknown sessionId changes no rows and reports nothing.
     */
    override fun updateSessionTitle(sessionId: String, title: String) {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement("UPDATE sessions SET title = ? WHERE session_id = ?")
            ps.setString(1, title)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * listSessions and listSessionsByUser sort by last_active_at in descending order, so a touched
     * session moves to the front of those lists.
     */
    override fun touchSession(sessionId: String, lastActiveAt: Long) {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement(
                "UPDATE sessions SET last_active_at = ? WHERE session_id = ?"
            )
            ps.setLong(1, lastActiveAt)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Only last_viewed_at is changed here; last_active_at and the sort order stay as they are.
     */
    override fun setLastViewedAt(sessionId: String, lastViewedAt: Long) {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement(
                "UPDATE sessions SET last_viewed_at = ? WHERE session_id = ?"
            )
            ps.setLong(1, lastViewedAt)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Deleting a sessionId that does not exist affects no rows and does not throw.
     */
    override fun deleteSession(sessionId: String) {
        val conn = provider.getConnection(null)
        try {
            // session_messages는 FK CASCADE로 자동 삭제됨
            val ps = conn.prepareStatement("DELETE FROM sessions WHERE session_id = ?")
            ps.setString(1, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Returns every session of every user, newest activity first. An empty table gives an empty
     * list.
     */
    override fun listSessions(): List<SessionRecord> {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement(
                "SELECT * FROM sessions ORDER BY last_active_at DESC"
            )
            val rs = ps.executeQuery()
            val result = mutableListOf<SessionRecord>()
            // Closing the statement on the next line also closes this ResultSet, because JDBC
            // closes a statement's current result set along with it.
            while (rs.next()) result += rs.toSessionRecord()
            ps.close()
            return result
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Same mapping and order as listSessions, limited to the rows whose user_id equals the
     * argument.
     */
    override fun listSessionsByUser(userId: String): List<SessionRecord> {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement(
                "SELECT * FROM sessions WHERE user_id = ? ORDER BY last_active_at DESC"
            )
            ps.setString(1, userId)
            val rs = ps.executeQuery()
            val result = mutableListOf<SessionRecord>()
            while (rs.next()) result += rs.toSessionRecord()
            ps.close()
            return result
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * An empty list returns before a connection is borrowed. Rows are appended and never replaced,
     * so saving the same list twice stores each message twice. The sessions row must already
     * exist, because session_id is a foreign key.
     */
    override fun saveSessionMessages(sessionId: String, messages: List<MessageRecord>) {
        if (messages.isEmpty()) return
        val conn = provider.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO session_messages (session_id, role, content, timestamp) VALUES (?, ?, ?, ?)"
            ).use { ps ->
            for (msg in messages) {
                ps.setString(1, sessionId)
                ps.setString(2, msg.role)
                ps.setString(3, msg.content)
                ps.setLong(4, msg.timestamp)
                ps.addBatch()
            }
            // All rows go to the database in one batch rather than one round trip per message.
            ps.executeBatch()
            }
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Messages come back oldest first. Rows with equal timestamps have no stated order between
     * them.
     */
    override fun listSessionMessages(sessionId: String): List<MessageRecord> {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement(
                "SELECT role, content, timestamp FROM session_messages WHERE session_id = ? ORDER BY timestamp ASC"
            )
            ps.setString(1, sessionId)
            val rs = ps.executeQuery()
            val result = mutableListOf<MessageRecord>()
            while (rs.next()) {
                result += MessageRecord(
                    role = rs.getString("role"),
                    content = rs.getString("content"),
                    timestamp = rs.getLong("timestamp")
                )
            }
            ps.close()
            return result
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Passing null stores SQL NULL, which clears any workflow state saved earlier.
     */
    override fun updateSessionWorkflowState(sessionId: String, workflowState: String?) {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement("UPDATE sessions SET workflow_state = ? WHERE session_id = ?")
            if (workflowState != null) ps.setString(1, workflowState)
            else ps.setNull(1, java.sql.Types.VARCHAR)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * Works like updateSessionWorkflowState: a null color clears the column.
     */
    override fun updateSessionColor(sessionId: String, color: String?) {
        val conn = provider.getConnection(null)
        try {
            val ps = conn.prepareStatement("UPDATE sessions SET color = ? WHERE session_id = ?")
            if (color != null) ps.setString(1, color)
            else ps.setNull(1, java.sql.Types.VARCHAR)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked right after the read. With project_id
     * NULL, getLong gives 0, wasNull is true, and projectId becomes null. A NULL role falls back
     * to "user". The three columns added by migration are each read inside a try, so a failed read
     * gives null instead of failing the whole row.
     */
    private fun java.sql.ResultSet.toSessionRecord() = SessionRecord(
        sessionId = getString("session_id"),
        userId = getString("user_id"),
        projectId = getLong("project_id").let { if (wasNull()) null else it },
        title = getString("title"),
        role = getString("role") ?: "user",
        createdAt = getLong("created_at"),
        lastActiveAt = getLong("last_active_at"),
        workflowState = try { getString("workflow_state") } catch (_: Exception) { null },
        lastViewedAt = try {
            // wasNull refers to this getLong call, which is the most recent read, so the check is
            // about last_viewed_at and not an earlier column.
            getLong("last_viewed_at").let { if (wasNull()) null else it }
        } catch (_: Exception) { null },
        color = try { getString("color") } catch (_: Exception) { null }
    )
}
