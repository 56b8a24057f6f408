/*
 * Stores service credentials in a SQL table, keeping each credential's key-value data as a JSON
 * object that is encrypted with ApiKeyCipher before it is written and decrypted when read.
 * Creating the repository also creates the table and its indexes, so a connection must be
 * available at that point. Every method borrows a connection from the provider and returns it in a
 * finally block. Each row has one of three scopes, SYSTEM, PROJECT or USER, and lookups filter
 * rows by scope. mapRow hands out field names and masked values, while loadData is the method here
 * that returns decrypted values.
 */
package io.soltemex.platform.credential

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.crypto.ApiKeyCipher
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The constructor throws SQLException when table creation fails, because createTables runs from
 * init.
 */
class CredentialRepositoryImpl @Throws(SQLException::class) constructor(
    private val connectionProvider: DbConnectionProvider,
) : CredentialRepository {

    init { createTables() }

    @Throws(SQLException::class)
    private fun createTables() {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.createStatement().use { st ->
                st.execute("""
                    CREATE TABLE IF NOT EXISTS credentials (
                        credential_id   VARCHAR(64)   PRIMARY KEY,
                        scope           VARCHAR(16)   NOT NULL,
                        owner_user_id   BIGINT        NULL,
                        project_id      BIGINT        NULL,
                        service_type    VARCHAR(32)   NOT NULL,
                        service_name    VARCHAR(128)  NOT NULL,
                        credential_data TEXT          NOT NULL,
                        created_at      BIGINT        NOT NULL,
                        updated_at      BIGINT        NOT NULL
                    )
                """)
                // This statement has no IF NOT EXISTS, so it throws whenever the index already
                // exists. The catch ignores that error, and any other error, so construction goes
                // on.
                try { st.execute("CREATE INDEX idx_cred_scope ON credentials(scope, owner_user_id, project_id)") } catch (_: Exception) {}
                try { st.execute("CREATE INDEX idx_cred_service ON credentials(service_type, project_id)") } catch (_: Exception) {}
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun save(
        id: String,
        owner: CredentialOwner,
        ownerUserId: Long?,
        projectId: Long?,
        serviceType: ServiceType,
        serviceName: String,
        data: Map<String, String>,
    ): CredentialRecord {
        // A blank id (empty or whitespace only) gets a generated id of the form "cred-" plus a
        // random UUID. Otherwise the caller's id is kept, which turns save into an overwrite of
        // that row.
        val credId = id.ifBlank { "cred-${UUID.randomUUID()}" }
        val now = System.currentTimeMillis()
        // Each value is put as a JSON string, so loadData's jsonPrimitive.content gives it back
        // unchanged. For example, apiKey to abc becomes {"apiKey":"abc"} before encryption.
        val dataJsonStr = buildJsonObject { for ((key, value) in data) put(key, value) }.toString()
        val encrypted = ApiKeyCipher.encrypt(dataJsonStr)

        val conn = connectionProvider.getConnection(null)
        // The caller's autocommit mode is saved here so it can be restored before the connection
        // goes back to the provider.
        val autoCommit = conn.autoCommit
        try {
            conn.autoCommit = false
            // Deleting and then inserting in one transaction works as an upsert. It replaces any
            // row with this id, and it also resets created_at to now.
            conn.prepareStatement("DELETE FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, credId)
                ps.executeUpdate()
            }
            conn.prepareStatement("""
                INSERT INTO credentials (credential_id, scope, owner_user_id, project_id, service_type, service_name, credential_data, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """).use { ps ->
                ps.setString(1, credId)
                ps.setString(2, owner.name)
                // setNull with the BIGINT type stores SQL NULL. mapRow later reads that back as
                // null through wasNull.
                if (ownerUserId != null) ps.setLong(3, ownerUserId) else ps.setNull(3, Types.BIGINT)
                if (projectId != null) ps.setLong(4, projectId) else ps.setNull(4, Types.BIGINT)
                ps.setString(5, serviceType.name)
                ps.setString(6, serviceName)
                ps.setString(7, encrypted)
                ps.setLong(8, now)
                ps.setLong(9, now)
                ps.executeUpdate()
            }
            conn.commit()
        } catch (e: Exception) {
            // The rollback undoes both the delete and the insert, so a failed save leaves any
            // earlier row in place. The exception is then thrown again to the caller.
            conn.rollback()
            throw e
        } finally {
            // The nested try makes sure the connection is still released even if restoring
            // autocommit throws.
            try {
                conn.autoCommit = autoCommit
            } finally {
                connectionProvider.releaseConnection(conn)
            }
        }

        // The returned record holds the ciphertext, not the plain data.
        return CredentialRecord(credId, owner, ownerUserId, projectId, serviceType, serviceName, encrypted, now, now)
    }

    override fun loadData(id: String): Map<String, String>? {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("SELECT credential_data FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, id)
                val rs = ps.executeQuery()
                if (rs.next()) {
                    // credential_data is declared NOT NULL, so the !! holds for rows that match
                    // that schema.
                    val encrypted = rs.getString("credential_data")!!
                    val json = ApiKeyCipher.decrypt(encrypted)
                    // Unlike mapRow, this method lets a decryption or JSON parse failure reach the
                    // caller. It returns null only when no row matches the id.
                    return Json.parseToJsonElement(json).jsonObject.mapValues { it.value.jsonPrimitive.content }
                }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
        return null
    }

    override fun findById(id: String): Credential? {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("SELECT * FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, id)
                val rs = ps.executeQuery()
                // credential_id is the primary key, so at most one row can match.
                if (rs.next()) return mapRow(rs)
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
        return null
    }

    override fun deleteById(id: String): Boolean {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, id)
                // Returns true only when a row was actually removed. An unknown id gives false.
                return ps.executeUpdate() > 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Looks up one credential id by precedence. It tries the user's own USER row first, then the
     * project's PROJECT row when projectId is given, then any SYSTEM row. Within a scope the most
     * recently updated row wins. Example: if user 7 has no USER row for the type, and project 3
     * has rows updated at 100 and 200, the id of the row updated at 200 is returned.
     */
    @Throws(SQLException::class)
    override fun findByServiceType(serviceType: ServiceType, ownerUserId: Long, projectId: Long?): String? {
        val conn = connectionProvider.getConnection(null)
        try {
            // 1. USER scope (본인)
            conn.prepareStatement(
                "SELECT credential_id FROM credentials WHERE service_type = ? AND scope = 'USER' AND owner_user_id = ? ORDER BY updated_at DESC"
            ).use { ps ->
                ps.setString(1, serviceType.name)
                ps.setLong(2, ownerUserId)
                val rs = ps.executeQuery()
                // Returning here skips the lower-precedence scopes. The finally block still
                // releases the connection.
                if (rs.next()) return rs.getString("credential_id")
            }
            // 2. PROJECT scope
            if (projectId != null) {
                conn.prepareStatement(
                    "SELECT credential_id FROM credentials WHERE service_type = ? AND scope = 'PROJECT' AND project_id = ? ORDER BY updated_at DESC"
                ).use { ps ->
                    ps.setString(1, serviceType.name)
                    ps.setLong(2, projectId)
                    val rs = ps.executeQuery()
                    if (rs.next()) return rs.getString("credential_id")
                }
            }
            // 3. SYSTEM scope
            conn.prepareStatement(
                "SELECT credential_id FROM credentials WHERE service_type = ? AND scope = 'SYSTEM' ORDER BY updated_at DESC"
            ).use { ps ->
                ps.setString(1, serviceType.name)
                val rs = ps.executeQuery()
                if (rs.next()) return rs.getString("credential_id")
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
        return null
    }

    /**
     * Builds one list in a fixed order: all SYSTEM rows, then the project's PROJECT rows (only
     * when projectId is set), then the caller's USER rows. Each group is sorted by service type
     * and then service name.
     */
    override fun list(ownerUserId: Long, projectId: Long?, includeSystem: Boolean): List<Credential> {
        val conn = connectionProvider.getConnection(null)
        try {
            val result = mutableListOf<Credential>()
            // SYSTEM
            conn.prepareStatement("SELECT * FROM credentials WHERE scope = 'SYSTEM' ORDER BY service_type, service_name").use { ps ->
                val rs = ps.executeQuery()
                while (rs.next()) result.add(mapRow(rs))
            }
            // PROJECT (if applicable)
            if (projectId != null) {
                conn.prepareStatement("SELECT * FROM credentials WHERE scope = 'PROJECT' AND project_id = ? ORDER BY service_type, service_name").use { ps ->
                    ps.setLong(1, projectId)
                    val rs = ps.executeQuery()
                    while (rs.next()) result.add(mapRow(rs))
                }
            }
            // USER (own only)
            conn.prepareStatement("SELECT * FROM credentials WHERE scope = 'USER' AND owner_user_id = ? ORDER BY service_type, service_name").use { ps ->
                ps.setLong(1, ownerUserId)
                val rs = ps.executeQuery()
                while (rs.next()) result.add(mapRow(rs))
            }
            return result
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    @Throws(SQLException::class)
    override fun listByScope(owner: CredentialOwner, ownerUserId: Long?, projectId: Long?): List<Credential> {
        val conn = connectionProvider.getConnection(null)
        try {
            // Only the PROJECT and USER queries have a parameter. SYSTEM selects every system row
            // without any ordering.
            val sql = when (owner) {
                CredentialOwner.SYSTEM -> "SELECT * FROM credentials WHERE scope = 'SYSTEM'"
                CredentialOwner.PROJECT -> "SELECT * FROM credentials WHERE scope = 'PROJECT' AND project_id = ?"
                CredentialOwner.USER -> "SELECT * FROM credentials WHERE scope = 'USER' AND owner_user_id = ?"
            }
            conn.prepareStatement(sql).use { ps ->
                when (owner) {
                    // When the id that scope needs is null, the method returns an empty list
                    // without running a query.
                    CredentialOwner.PROJECT -> { if (projectId == null) return emptyList(); ps.setLong(1, projectId) }
                    CredentialOwner.USER -> { if (ownerUserId == null) return emptyList(); ps.setLong(1, ownerUserId) }
                    else -> {}
                }
                val rs = ps.executeQuery()
                val result = mutableListOf<Credential>()
                while (rs.next()) result.add(mapRow(rs))
                return result
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // 행을 Credential로 변환. 복호화나 파싱에 실패하면 빈 데이터로 처리.
    @Throws(SQLException::class)
    private fun mapRow(rs: ResultSet): Credential {
        // A failure to decrypt or parse becomes an empty map, so one bad row does not break a
        // whole listing. For such a row, fieldNames and the parsed data are both empty.
        val raw = rs.getString("credential_data")
        val parsed = try {
            Json.parseToJsonElement(ApiKeyCipher.decrypt(raw!!)).jsonObject
                .mapValues { it.value.jsonPrimitive.content }
        } catch (_: Exception) { emptyMap() }
        return Credential(
            id = rs.getString("credential_id"),
            owner = CredentialOwner.valueOf(rs.getString("scope")),
            ownerId = rs.getLong("owner_user_id").let { if (rs.wasNull()) null else it },
            projectId = rs.getLong("project_id").let { if (rs.wasNull()) null else it },
            serviceType = ServiceType.valueOf(rs.getString("service_type")),
            serviceName = rs.getString("service_name"),
            fieldNames = parsed.keys.toList(),
            maskedData = CredentialCipher.mask(parsed),
            createdAt = rs.getLong("created_at"),
            updatedAt = rs.getLong("updated_at"),
        )
    }
}
