/*
 * Reads and writes per-sender routing rows in inlet_sender_mappings, each keyed by the pair of
 * inlet id and sender id and pointing at a target user id. Every method borrows a connection from
 * the DbConnectionProvider, runs one prepared statement, and hands the connection back in a
 * finally block, so no state is kept between calls. Rows become InletSenderMapping values, with
 * created_at rendered as an ISO-8601 instant string.
 */
package io.soltemex.inlet

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.SQLException
import java.time.Instant

/**
 * MySQL (MariaDB) implementation of [InletSenderMappingStore].
 */
class JdbcInletSenderMappingStore(
    private val db: DbConnectionProvider
) : InletSenderMappingStore {

    /**
     * Because (inlet_id, sender_id) is the table's primary key, at most one row can match. A NULL
     * created_at becomes an empty string.
     */
    override fun findMapping(inletId: Long, senderId: String): InletSenderMapping? {
        val conn = db.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT inlet_id, sender_id, target_user_id, created_at FROM inlet_sender_mappings " +
                "WHERE inlet_id = ? AND sender_id = ?"
            )
            try {
            stmt.setLong(1, inletId)
            stmt.setString(2, senderId)
            val rs = stmt.executeQuery()
            val result = if (rs.next()) {
                InletSenderMapping(
                    inletId = rs.getLong("inlet_id"),
                    senderId = rs.getString("sender_id"),
                    targetUserId = rs.getLong("target_user_id"),
                    createdAt = rs.getTimestamp("created_at")?.toInstant()?.toString() ?: ""
                )
            } else null
            return result
            } finally {
            stmt.close()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * On a key collision only target_user_id is overwritten, so an existing row keeps its original
     * created_at. The returned copy takes its createdAt from the local clock rather than reading
     * the stored column back, so for a row that already existed the two values differ.
     */
    @Throws(SQLException::class)
    override fun upsert(mapping: InletSenderMapping): InletSenderMapping {
        val conn = db.getConnection(null)
        try {
            // MariaDB UPSERT via ON DUPLICATE KEY UPDATE — preserves created_at.
            val stmt = conn.prepareStatement(
                """INSERT INTO inlet_sender_mappings (inlet_id, sender_id, target_user_id)
                   VALUES (?, ?, ?)
                   ON DUPLICATE KEY UPDATE target_user_id = VALUES(target_user_id)"""
            )
            stmt.setLong(1, mapping.inletId)
            stmt.setString(2, mapping.senderId)
            stmt.setLong(3, mapping.targetUserId)
            stmt.executeUpdate()
            stmt.close()

            return mapping.copy(createdAt = Instant.now().toString())
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * No ORDER BY is given, so the list follows whatever order the database returns. An inlet with
     * no mappings yields an empty list.
     */
    override fun listForInlet(inletId: Long): List<InletSenderMapping> {
        val conn = db.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT inlet_id, sender_id, target_user_id, created_at FROM inlet_sender_mappings " +
                "WHERE inlet_id = ?"
            )
            stmt.setLong(1, inletId)
            val rs = stmt.executeQuery()
            val list = mutableListOf<InletSenderMapping>()
            while (rs.next()) {
                list.add(
                    InletSenderMapping(
                        inletId = rs.getLong("inlet_id"),
                        senderId = rs.getString("sender_id"),
                        targetUserId = rs.getLong("target_user_id"),
                        createdAt = rs.getTimestamp("created_at")?.toInstant()?.toString() ?: ""
                    )
                )
            }
            stmt.close()
            return list
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun delete(inletId: Long, senderId: String): Boolean {
        val conn = db.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "DELETE FROM inlet_sender_mappings WHERE inlet_id = ? AND sender_id = ?"
            )
            stmt.setLong(1, inletId)
            stmt.setString(2, senderId)
            val affected = stmt.executeUpdate()
            stmt.close()
            // True only when a row with this exact inlet and sender pair was removed. A pair that
            // does not exist gives false rather than an error.
            return affected > 0
        } finally {
            db.releaseConnection(conn)
        }
    }
}
