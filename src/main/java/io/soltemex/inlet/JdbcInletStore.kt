/*
 * Persists inlet configurations in inlet_configs and, on construction, prepares the schema that
 * both this store and the sender-mapping store rely on. The init block creates inlet_configs, adds
 * the created_by_user_id and target_user_id columns, and backfills target_user_id from the
 * creator. It then creates inlet_sender_mappings, which must come afterwards because its foreign
 * key points at inlet_configs. Each query method borrows its own connection and releases it in
 * finally. All SELECT paths pass rows through mapRow, which applies the same target-user fallback
 * that create does.
 */
package io.soltemex.inlet

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.time.Instant

/**
 * MySQL (MariaDB) implementation of [InletStore].
 */
class JdbcInletStore(
    private val db: DbConnectionProvider
) : InletStore {

    /**
     * Schema setup runs once per instance and never throws: every failure is printed and
     * swallowed. A store can therefore be constructed even when tables are missing, and the
     * failure only surfaces in later queries. The foreign keys need the projects and
     * platform_users tables to exist already.
     */
    init {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS inlet_configs (
    inlet_id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    project_id           BIGINT NOT NULL,
    channel_type         VARCHAR(50) NOT NULL,
    channel_config_json  TEXT NOT NULL,
    bot_profile_json     TEXT NOT NULL,
    is_active            BOOLEAN NOT NULL DEFAULT TRUE,
    created_at           TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at           TIMESTAMP NULL,
    CONSTRAINT fk_inlet_project FOREIGN KEY (project_id)
        REFERENCES projects(project_id) ON DELETE CASCADE
)"""
                )
            }
            println("[INLET-STORE] Table inlet_configs ready")

            // Add created_by_user_id column if not exists
            try {
                // ADD COLUMN fails when the column is already present, so the exception is taken
                // to mean this step already ran on an earlier startup. Any other failure is hidden
                // in the same way.
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate(
                        "ALTER TABLE inlet_configs ADD COLUMN created_by_user_id BIGINT NULL"
                    )
                }
                println("[INLET-STORE] Added created_by_user_id column")
            } catch (_: Exception) {
                // Column already exists — expected on subsequent startups
            }

            // Add target_user_id column if not exists
            try {
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate(
                        "ALTER TABLE inlet_configs ADD COLUMN target_user_id BIGINT NULL"
                    )
                }
                println("[INLET-STORE] Added target_user_id column")
            } catch (_: Exception) {
                // Column already exists
            }

            // Backfill target_user_id for legacy rows from created_by_user_id
            try {
                // Runs after both ALTERs so that both columns exist. A row whose target is still
                // NULL inherits its creator: created_by_user_id 7 with no target becomes target 7.
                // Rows that already have a target are left untouched.
                conn.createStatement().use { stmt ->
                    val updated = stmt.executeUpdate(
                        "UPDATE inlet_configs SET target_user_id = created_by_user_id " +
                        "WHERE target_user_id IS NULL AND created_by_user_id IS NOT NULL"
                    )
                    if (updated > 0) {
                        println("[INLET-STORE] Backfilled target_user_id for $updated legacy inlet(s)")
                    }
                }
            } catch (_: Exception) {
                // Backfill failure is ignored
            }

            // Per-Inlet sender mapping table
            try {
                // Created last because its inlet_id foreign key references inlet_configs. ON
                // DELETE CASCADE means that deleting an inlet config or a platform user also
                // removes the matching sender mappings.
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate(
                        """CREATE TABLE IF NOT EXISTS inlet_sender_mappings (
    inlet_id        BIGINT NOT NULL,
    sender_id       VARCHAR(255) NOT NULL,
    target_user_id  BIGINT NOT NULL,
    created_at      TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (inlet_id, sender_id),
    CONSTRAINT fk_sender_inlet FOREIGN KEY (inlet_id)
        REFERENCES inlet_configs(inlet_id) ON DELETE CASCADE,
    CONSTRAINT fk_sender_user FOREIGN KEY (target_user_id)
        REFERENCES platform_users(user_id) ON DELETE CASCADE
)"""
                    )
                }
                println("[INLET-STORE] Table inlet_sender_mappings ready")
            } catch (e: Exception) {
                println("[INLET-STORE] inlet_sender_mappings creation: ${e.message}")
            }
        } catch (e: Exception) {
            // Reached when the first CREATE TABLE fails or no statement can be created. In that
            // case every later schema step in the try is skipped.
            println("[INLET-STORE] Table creation: ${e.message}")
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Ascending inlet_id follows insertion order, since inlet_id is AUTO_INCREMENT.
     */
    override fun listByProject(projectId: Long): List<InletConfig> {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement(
                "SELECT * FROM inlet_configs WHERE project_id = ? ORDER BY inlet_id"
            ).use { stmt ->
            stmt.setLong(1, projectId)
            val rs = stmt.executeQuery()
            val results = mutableListOf<InletConfig>()
            while (rs.next()) results.add(mapRow(rs))
            results
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun findById(inletId: Long): InletConfig? {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement(
                "SELECT * FROM inlet_configs WHERE inlet_id = ?"
            ).use { stmt ->
            stmt.setLong(1, inletId)
            val rs = stmt.executeQuery()
            if (rs.next()) mapRow(rs) else null
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    @Throws(SQLException::class)
    override fun create(config: InletConfig): InletConfig {
        val conn = db.getConnection(null)
        try {
            // When no explicit target is given, the creator becomes the target, matching the
            // backfill in init and the fallback in mapRow. If both values are null, target_user_id
            // is stored as NULL.
            val persistedTarget = config.targetUserId ?: config.createdByUserId
            val generatedId = conn.prepareStatement(
                """INSERT INTO inlet_configs (project_id, channel_type, channel_config_json, bot_profile_json, is_active, created_by_user_id, target_user_id)
                   VALUES (?, ?, ?, ?, ?, ?, ?)""",
                Statement.RETURN_GENERATED_KEYS
            ).use { stmt ->
            stmt.setLong(1, config.projectId)
            stmt.setString(2, config.channelType)
            stmt.setString(3, config.channelConfigJson)
            stmt.setString(4, config.botProfileJson)
            stmt.setBoolean(5, config.isActive)
            if (config.createdByUserId != null) {
                stmt.setLong(6, config.createdByUserId)
            } else {
                stmt.setNull(6, java.sql.Types.BIGINT)
            }
            if (persistedTarget != null) {
                stmt.setLong(7, persistedTarget)
            } else {
                stmt.setNull(7, java.sql.Types.BIGINT)
            }
            stmt.executeUpdate()

            val keys = stmt.generatedKeys
            // If the driver returns no generated key, the returned config carries inletId 0.
            if (keys.next()) keys.getLong(1) else 0L
            }

            // createdAt comes from the local clock rather than the database default. The returned
            // targetUserId reflects the fallback value that was actually stored.
            return config.copy(
                inletId = generatedId,
                targetUserId = persistedTarget,
                createdAt = Instant.now().toString()
            )
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * project_id and created_by_user_id are never changed here, and updated_at is stamped with the
     * current instant. A null targetUserId writes NULL, which mapRow later reads back as the
     * creator. Returns true when executeUpdate reports at least one row.
     */
    override fun update(config: InletConfig): Boolean {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement(
                """UPDATE inlet_configs
                   SET channel_type = ?, channel_config_json = ?, bot_profile_json = ?,
                       is_active = ?, target_user_id = ?, updated_at = ?
                   WHERE inlet_id = ?"""
            ).use { stmt ->
            stmt.setString(1, config.channelType)
            stmt.setString(2, config.channelConfigJson)
            stmt.setString(3, config.botProfileJson)
            stmt.setBoolean(4, config.isActive)
            if (config.targetUserId != null) {
                stmt.setLong(5, config.targetUserId)
            } else {
                stmt.setNull(5, java.sql.Types.BIGINT)
            }
            stmt.setTimestamp(6, java.sql.Timestamp.from(Instant.now()))
            stmt.setLong(7, config.inletId)
            stmt.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Through the ON DELETE CASCADE on inlet_sender_mappings, the inlet's sender mappings are
     * removed along with it.
     */
    override fun delete(inletId: Long): Boolean {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement(
                "DELETE FROM inlet_configs WHERE inlet_id = ?"
            ).use { stmt ->
            stmt.setLong(1, inletId)
            stmt.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listActive(): List<InletConfig> {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement(
                "SELECT * FROM inlet_configs WHERE is_active = TRUE ORDER BY inlet_id"
            ).use { stmt ->
            val rs = stmt.executeQuery()
            val results = mutableListOf<InletConfig>()
            while (rs.next()) results.add(mapRow(rs))
            results
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Newest first, because higher AUTO_INCREMENT ids belong to later inserts. Rows with a NULL
     * created_by_user_id never match.
     */
    override fun listByCreator(userId: Long): List<InletConfig> {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement(
                "SELECT * FROM inlet_configs WHERE created_by_user_id = ? ORDER BY inlet_id DESC"
            ).use { stmt ->
            stmt.setLong(1, userId)
            val rs = stmt.executeQuery()
            val results = mutableListOf<InletConfig>()
            while (rs.next()) results.add(mapRow(rs))
            results
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Reads the row at the ResultSet's current position into an InletConfig. getLong returns 0 for
     * SQL NULL, so wasNull is checked right after each read to tell NULL apart from a stored zero.
     */
    private fun mapRow(rs: ResultSet): InletConfig {
        // Backward compat: created_by_user_id may be NULL for existing rows
        val createdByUserId = rs.getLong("created_by_user_id").let {
            if (rs.wasNull()) null else it
        }
        // target_user_id may be missing or NULL; NULL falls back to the creator, non-positive ids become null
        val targetUserId = (try {
            rs.getLong("target_user_id")
        } catch (e: Exception) {
            0L
        }).let { if (it == 0L && rs.wasNull()) createdByUserId else it.takeIf { id -> id > 0L } }

        return InletConfig(
            inletId = rs.getLong("inlet_id"),
            projectId = rs.getLong("project_id"),
            channelType = rs.getString("channel_type"),
            channelConfigJson = rs.getString("channel_config_json"),
            botProfileJson = rs.getString("bot_profile_json"),
            isActive = rs.getBoolean("is_active"),
            createdByUserId = createdByUserId,
            targetUserId = targetUserId,
            createdAt = rs.getTimestamp("created_at")?.toInstant()?.toString() ?: "",
            updatedAt = rs.getTimestamp("updated_at")?.toInstant()?.toString()
        )
    }
}
