/*
 * Stores script records in a SQL table through JDBC, creating the table when the repository is
 * constructed and turning rows back into ScriptRecord objects. Each method takes its own
 * connection from the data source and closes it, and its statement, through use blocks, so no
 * connection state is kept between calls. save writes with an upsert keyed by script_id, and every
 * finder shares mapRow to build records. The table's INDEX clauses and the ON DUPLICATE KEY UPDATE
 * and <=> syntax are MySQL-style SQL.
 */
package io.soltemex.sandbox

import java.sql.ResultSet
import javax.sql.DataSource

class JdbcScriptRepository(private val dataSource: DataSource) : ScriptRecordRepository {

    init {
        // Runs once per instance at construction, so a failing connection makes the constructor
        // throw; IF NOT EXISTS leaves an existing table untouched.
        createSchema()
    }

    private fun createSchema() {
        dataSource.connection.use { conn ->
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS scripts (
                    script_id       VARCHAR(64) PRIMARY KEY,
                    name            VARCHAR(200) NOT NULL,
                    version         INT DEFAULT 1,
                    filename        VARCHAR(200) NOT NULL,
                    file_hash       VARCHAR(64) NOT NULL,
                    project_id      BIGINT NOT NULL,
                    owner_user_id   BIGINT NOT NULL,
                    description     TEXT,
                    args_schema     TEXT,
                    risk_level      VARCHAR(20) DEFAULT 'HIGH',
                    approved        BOOLEAN DEFAULT FALSE,
                    approved_by     BIGINT,
                    created_at      BIGINT NOT NULL,
                    updated_at      BIGINT NOT NULL,
                    INDEX idx_scripts_project (project_id),
                    INDEX idx_scripts_name (name, project_id)
                )
            """.trimIndent())
        }
    }

    /**
     * Inserts a new row, or on an existing script_id updates only name, version, filename,
     * file_hash, description, args_schema and updated_at, keeping project_id, owner, risk_level,
     * approved_by and created_at. approved is assigned before file_hash because MySQL applies
     * these assignments left to right, so file_hash there still holds the stored value: an
     * unchanged hash keeps approved, while a new hash resets it to FALSE.
     */
    override fun save(record: ScriptRecord): ScriptRecord {
        dataSource.connection.use { conn ->
            conn.prepareStatement("""
                INSERT INTO scripts (script_id, name, version, filename, file_hash, project_id, owner_user_id,
                    description, args_schema, risk_level, approved, approved_by, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    name=VALUES(name), version=VALUES(version), filename=VALUES(filename),
                    approved=IF(file_hash <=> VALUES(file_hash), approved, FALSE),
                    file_hash=VALUES(file_hash), description=VALUES(description),
                    args_schema=VALUES(args_schema), updated_at=VALUES(updated_at)
            """.trimIndent()).use { ps ->
                ps.setString(1, record.scriptId)
                ps.setString(2, record.name)
                ps.setInt(3, record.version)
                ps.setString(4, record.filename)
                ps.setString(5, record.fileHash)
                ps.setLong(6, record.projectId)
                ps.setLong(7, record.ownerUserId)
                ps.setString(8, record.description)
                ps.setString(9, record.argsSchema)
                ps.setString(10, record.riskLevel)
                ps.setBoolean(11, record.approved)
                // setObject lets a null approvedBy become SQL NULL, which setLong could not
                // express.
                ps.setObject(12, record.approvedBy)
                ps.setLong(13, record.createdAt)
                ps.setLong(14, record.updatedAt)
                ps.executeUpdate()
            }
        }
        // Returns the argument as given, not the stored row, so after an update its approved flag
        // can differ from the database.
        return record
    }

    override fun findById(scriptId: String): ScriptRecord? {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT * FROM scripts WHERE script_id = ?"
            ).use { ps ->
                ps.setString(1, scriptId)
                val rs = ps.executeQuery()
                // script_id is the primary key, so at most one row can match.
                return if (rs.next()) mapRow(rs) else null
            }
        }
    }

    /**
     * Picks the highest version for the name in that project; with versions 1, 2 and 3 stored,
     * version 3 is returned.
     */
    override fun findByNameAndProject(name: String, projectId: Long): ScriptRecord? {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT * FROM scripts WHERE name = ? AND project_id = ? ORDER BY version DESC LIMIT 1"
            ).use { ps ->
                ps.setString(1, name)
                ps.setLong(2, projectId)
                val rs = ps.executeQuery()
                return if (rs.next()) mapRow(rs) else null
            }
        }
    }

    /**
     * Rows come ordered by name, and within each name by newest version first; a project with no
     * scripts yields an empty list.
     */
    override fun findByProject(projectId: Long): List<ScriptRecord> {
        val results = mutableListOf<ScriptRecord>()
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT * FROM scripts WHERE project_id = ? ORDER BY name, version DESC"
            ).use { ps ->
                ps.setLong(1, projectId)
                val rs = ps.executeQuery()
                while (rs.next()) {
                    results.add(mapRow(rs))
                }
            }
        }
        return results
    }

    /**
     * True if any version with this name exists in the project.
     */
    override fun existsByNameAndProject(name: String, projectId: Long): Boolean {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT 1 FROM scripts WHERE name = ? AND project_id = ?"
            ).use { ps ->
                ps.setString(1, name)
                ps.setLong(2, projectId)
                return ps.executeQuery().next()
            }
        }
    }

    override fun deleteById(scriptId: String): Boolean {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "DELETE FROM scripts WHERE script_id = ?"
            ).use { ps ->
                ps.setString(1, scriptId)
                // False when no row had this id.
                return ps.executeUpdate() > 0
            }
        }
    }

    /**
     * Returns false both when the script is missing and when its stored hash differs, so callers
     * cannot tell the two cases apart.
     */
    override fun matchesHash(scriptId: String, fileHash: String): Boolean {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT 1 FROM scripts WHERE script_id = ? AND file_hash = ?"
            ).use { ps ->
                ps.setString(1, scriptId)
                ps.setString(2, fileHash)
                return ps.executeQuery().next()
            }
        }
    }

    /**
     * getLong returns 0 for a NULL approved_by, so wasNull is checked right after it to map NULL
     * to null instead of 0.
     */
    private fun mapRow(rs: ResultSet): ScriptRecord {
        return ScriptRecord(
            scriptId = rs.getString("script_id"),
            name = rs.getString("name"),
            version = rs.getInt("version"),
            filename = rs.getString("filename"),
            fileHash = rs.getString("file_hash"),
            projectId = rs.getLong("project_id"),
            ownerUserId = rs.getLong("owner_user_id"),
            description = rs.getString("description"),
            argsSchema = rs.getString("args_schema"),
            riskLevel = rs.getString("risk_level"),
            approved = rs.getBoolean("approved"),
            approvedBy = rs.getLong("approved_by").let { if (rs.wasNull()) null else it },
            createdAt = rs.getLong("created_at"),
            updatedAt = rs.getLong("updated_at")
        )
    }
}
