/*
 * Persists per-user memory entries in a memory_entries SQL table over JDBC and implements
 * MemoryRepository on top of it. The constructor creates the table and its indexes, so the schema
 * exists before any other method runs. Every method takes a connection from the provider, runs a
 * single statement, and hands the connection back in a finally block, even when the statement
 * throws. Rows are turned back into MemoryEntry objects by mapRow. The is_active flag marks
 * entries as retired without deleting them, and embedding_synced tracks which active entries still
 * wait in the unsynced queue.
 */
package io.soltemex.memory

import io.soltemex.execution.impl.DbConnectionProvider

import java.sql.ResultSet

/**
 * JdbcMemoryRepository
 *
 * JDBC-based long-term memory repository using DbConnectionProvider.
 * Auto-creates memory_entries table.
 */
class JdbcMemoryRepository(private val connectionProvider: DbConnectionProvider) : MemoryRepository {

    /**
     * Runs once per instance. The connection is released in the finally block even if table
     * creation throws, in which case construction fails.
     */
    init {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS memory_entries (
                        id               BIGINT AUTO_INCREMENT PRIMARY KEY,
                        user_id          BIGINT NOT NULL,
                        type             VARCHAR(20) NOT NULL,
                        source           VARCHAR(20) NOT NULL,
                        title            VARCHAR(200) NOT NULL,
                        content          TEXT NOT NULL,
                        session_id       VARCHAR(100) NULL,
                        embedding_synced BOOLEAN NOT NULL DEFAULT FALSE,
                        is_active        BOOLEAN NOT NULL DEFAULT TRUE,
                        created_at       BIGINT NOT NULL,
                        updated_at       BIGINT NOT NULL
                    )
                """)
            }
            // These CREATE INDEX statements have no existence check, so a second startup can fail
            // when the index is already there. Any exception is swallowed so construction still
            // finishes.
            try { conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_type ON memory_entries (user_id, type)") } } catch (_: Exception) {}
            try { conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_active ON memory_entries (user_id, is_active)") } } catch (_: Exception) {}
            try { conn.createStatement().use { it.execute("CREATE INDEX idx_me_embedding ON memory_entries (embedding_synced)") } } catch (_: Exception) {}
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * The id in the returned entry comes from the database; entry.id is never bound. The other
     * columns are written exactly as the entry holds them, timestamps included.
     */
    override fun insert(entry: MemoryEntry): MemoryEntry {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("""
                INSERT INTO memory_entries (user_id, type, source, title, content, session_id, embedding_synced, is_active, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """, java.sql.Statement.RETURN_GENERATED_KEYS).use { ps ->
            ps.setLong(1, entry.userId)
            // Enums are stored by constant name, and mapRow reads them back with valueOf. Renaming
            // a constant makes rows that are already stored unreadable.
            ps.setString(2, entry.type.name)
            ps.setString(3, entry.source.name)
            ps.setString(4, entry.title)
            ps.setString(5, entry.content)
            ps.setString(6, entry.sessionId)
            ps.setBoolean(7, entry.embeddingSynced)
            ps.setBoolean(8, entry.isActive)
            ps.setLong(9, entry.createdAt)
            ps.setLong(10, entry.updatedAt)
            ps.executeUpdate()
            val keys = ps.generatedKeys
            // If the driver returns no generated key, the copy gets id 0 rather than failing.
            val id = if (keys.next()) keys.getLong(1) else 0L
            // Returning from inside use closes the statement first, and then the outer finally
            // releases the connection.
            return entry.copy(id = id)
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun findById(id: Long): MemoryEntry? {
        val conn = connectionProvider.getConnection(null)
        try {
            // The id is the primary key, so at most one row can match. When no row matches, the
            // method returns null.
            conn.prepareStatement("SELECT * FROM memory_entries WHERE id = ?").use { ps ->
            ps.setLong(1, id)
            val rs = ps.executeQuery()
            return if (rs.next()) rs.mapRow() else null
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun listByUser(userId: Long, type: LongTermMemoryType?, activeOnly: Boolean, limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            // Only the WHERE text is built dynamically. The values are always bound as parameters.
            // The activeOnly filter is a literal, so it takes no placeholder.
            val sb = StringBuilder("user_id = ?")
            if (type != null) sb.append(" AND type = ?")
            if (activeOnly) sb.append(" AND is_active = TRUE")
            val sql = "SELECT * FROM memory_entries WHERE ${sb} ORDER BY updated_at DESC LIMIT ?"
            conn.prepareStatement(sql).use { ps ->
            var idx = 1
            ps.setLong(idx++, userId)
            if (type != null) ps.setString(idx++, type.name)
            ps.setInt(idx, limit)
            val rs = ps.executeQuery()
            val results = mutableListOf<MemoryEntry>()
            while (rs.next()) results.add(rs.mapRow())
            return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun searchByKeyword(userId: Long, keyword: String, limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            // The keyword is wrapped in % on both sides, so it matches anywhere in the title or
            // the content. An empty keyword matches every active entry of the user.
            val pattern = "%${keyword}%"
            conn.prepareStatement("""
                SELECT * FROM memory_entries
                WHERE user_id = ? AND is_active = TRUE AND (title LIKE ? OR content LIKE ?)
                ORDER BY updated_at DESC LIMIT ?
            """).use { ps ->
            ps.setLong(1, userId)
            ps.setString(2, pattern)
            ps.setString(3, pattern)
            ps.setInt(4, limit)
            val rs = ps.executeQuery()
            val results = mutableListOf<MemoryEntry>()
            while (rs.next()) results.add(rs.mapRow())
            return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * This is a soft delete: the row stays, and only is_active and updated_at change. The method
     * returns false when no row has this id.
     */
    override fun deactivate(id: Long): Boolean {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("UPDATE memory_entries SET is_active = FALSE, updated_at = ? WHERE id = ?").use { ps ->
            ps.setLong(1, System.currentTimeMillis())
            ps.setLong(2, id)
            return ps.executeUpdate() > 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun deactivateAllByUser(userId: Long): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            // Rows that are already inactive are excluded, so the returned count covers only
            // entries this call actually retired, and their updated_at is left alone.
            conn.prepareStatement("UPDATE memory_entries SET is_active = FALSE, updated_at = ? WHERE user_id = ? AND is_active = TRUE").use { ps ->
            ps.setLong(1, System.currentTimeMillis())
            ps.setLong(2, userId)
            return ps.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun deleteByUser(userId: Long): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            // This is a hard delete that removes both active and inactive rows of the user. It
            // returns the number of rows removed, or 0 for an unknown user.
            conn.prepareStatement("DELETE FROM memory_entries WHERE user_id = ?").use { ps ->
            ps.setLong(1, userId)
            return ps.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun countActive(userId: Long): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("SELECT COUNT(*) FROM memory_entries WHERE user_id = ? AND is_active = TRUE").use { ps ->
            ps.setLong(1, userId)
            val rs = ps.executeQuery()
            // The fallback of 0 covers a result set with no row, although COUNT(*) normally yields
            // exactly one.
            return if (rs.next()) rs.getInt(1) else 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun markEmbeddingSynced(id: Long): Boolean {
        val conn = connectionProvider.getConnection(null)
        try {
            // Marking an entry synced also refreshes updated_at, so it changes where the entry
            // appears in listByUser and searchByKeyword results.
            conn.prepareStatement("UPDATE memory_entries SET embedding_synced = TRUE, updated_at = ? WHERE id = ?").use { ps ->
            ps.setLong(1, System.currentTimeMillis())
            ps.setLong(2, id)
            return ps.executeUpdate() > 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun listUnsyncedEntries(limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            // Only active entries are queued, oldest created first, so an entry deactivated before
            // syncing is never returned here.
            conn.prepareStatement("SELECT * FROM memory_entries WHERE embedding_synced = FALSE AND is_active = TRUE ORDER BY created_at ASC LIMIT ?").use { ps ->
            ps.setInt(1, limit)
            val rs = ps.executeQuery()
            val results = mutableListOf<MemoryEntry>()
            while (rs.next()) results.add(rs.mapRow())
            return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * valueOf throws IllegalArgumentException if a stored type or source string is not a current
     * enum constant name. A NULL session_id comes back as null from getString.
     */
    private fun ResultSet.mapRow(): MemoryEntry = MemoryEntry(
        id = getLong("id"),
        userId = getLong("user_id"),
        type = LongTermMemoryType.valueOf(getString("type")),
        source = LongTermMemorySource.valueOf(getString("source")),
        title = getString("title"),
        content = getString("content"),
        sessionId = getString("session_id"),
        embeddingSynced = getBoolean("embedding_synced"),
        isActive = getBoolean("is_active"),
        createdAt = getLong("created_at"),
        updatedAt = getLong("updated_at")
    )
}
