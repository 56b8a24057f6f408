/*
 * Buffers audit records in memory and writes them to the audit_log table in JDBC batches, and
 * answers filtered reads, counts, credit sums and totals from that table. The constructor creates
 * the table if needed and then schedules a background flush at a fixed delay; record() only
 * enqueues, and it also flushes once the queue reaches BATCH_SIZE. Every read path calls flush()
 * first, so rows still in the queue are written before the SELECT runs. Each statement borrows a
 * connection from the provider and hands it back in withConnection. close() stops the scheduler
 * and then writes whatever is still queued.
 */
package io.soltemex.audit

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * AuditLog — 감사 기록 저장소 (audit_log 테이블).
 *
 * record()는 버퍼에 쌓고, 버퍼가 BATCH_SIZE에 이르거나 FLUSH_INTERVAL_MS마다 한 번에 INSERT한다.
 * 조회는 먼저 flush()하므로 방금 기록한 건도 셈에 들어간다.
 *
 * One name each: record (not log/append), query (not search), countProjectRequests (not countSince).
 */
class AuditLog(private val db: DbConnectionProvider) : AutoCloseable {

    /**
     * BATCH_SIZE caps how many records wait before record() flushes on the caller's thread;
     * FLUSH_INTERVAL_MS is both the initial delay and the gap between background flushes.
     */
    companion object {
        const val BATCH_SIZE = 50
        const val FLUSH_INTERVAL_MS = 5_000L
    }

    /**
     * Shared without locks between callers of record() and the flush thread; flush() is the only
     * code that removes from it.
     */
    private val buffer = ConcurrentLinkedQueue<AuditRecord>()

    /**
     * A daemon thread does not keep the JVM alive, so records still queued at exit are written
     * only if close() runs.
     */
    private val flusher = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "audit-flush").apply { isDaemon = true }
    }

    /**
     * Table creation runs in the constructor before the flusher is scheduled, so an SQL error here
     * fails construction and no background flush is ever started.
     */
    init {
        withConnection { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS audit_log (
                        id             BIGINT AUTO_INCREMENT PRIMARY KEY,
                        execution_path VARCHAR(50) NOT NULL,
                        session_id     VARCHAR(100) NULL,
                        user_id        VARCHAR(100) NULL,
                        user_role      VARCHAR(50) NULL,
                        member_id      VARCHAR(100) NULL,
                        project_id     BIGINT NULL,
                        workflow_id    VARCHAR(191) NULL,
                        channel        VARCHAR(100) NULL,
                        input_preview  TEXT NULL,
                        action         VARCHAR(200) NULL,
                        status         VARCHAR(30) NULL,
                        duration_ms    BIGINT NOT NULL DEFAULT 0,
                        input_tokens   BIGINT NULL,
                        output_tokens  BIGINT NULL,
                        cost_usd       DOUBLE NULL,
                        credits        BIGINT NOT NULL DEFAULT 0,
                        created_at     BIGINT NOT NULL,
                        INDEX idx_audit_project (project_id, created_at),
                        INDEX idx_audit_member (project_id, member_id, created_at),
                        INDEX idx_audit_session (session_id)
                    )
                """)
            }
        }
        // With a fixed delay, each run starts FLUSH_INTERVAL_MS after the previous one ends.
        // Exceptions are caught because a scheduled task that throws is not run again.
        flusher.scheduleWithFixedDelay({
            try { flush() } catch (e: Exception) { println("[AUDIT] Flush failed: ${e.message}") }
        }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /** Queues one record; it is written at the next flush. */
    fun record(record: AuditRecord) {
        buffer.add(record)
        // The caller that crosses the threshold pays for the write, and a failed write reaches it
        // as an exception.
        if (buffer.size >= BATCH_SIZE) flush()
    }

    /** Writes every queued record in one batch. */
    @Synchronized
    fun flush() {
        // poll() returns null once the queue is empty, which ends the sequence, so this drains
        // every record present at that moment; records added while it drains may land in this
        // batch or the next one.
        val batch = generateSequence { buffer.poll() }.toList()
        if (batch.isEmpty()) return
        try {
            withConnection { conn ->
                conn.prepareStatement("""
                    INSERT INTO audit_log (execution_path, session_id, user_id, user_role, member_id, project_id, workflow_id,
                        channel, input_preview, action, status, duration_ms, input_tokens, output_tokens, cost_usd, credits, created_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """).use { ps ->
                    for (r in batch) {
                        ps.setString(1, r.executionPath.name)
                        ps.setString(2, r.sessionId)
                        ps.setString(3, r.userId)
                        ps.setString(4, r.userRole)
                        ps.setString(5, r.memberId)
                        // setObject with a SQL type binds a null Long as SQL NULL, whereas setLong
                        // takes only a primitive; the nullable token and cost columns below are
                        // bound the same way.
                        ps.setObject(6, r.projectId, Types.BIGINT)
                        ps.setString(7, r.workflowId)
                        ps.setString(8, r.channel)
                        ps.setString(9, r.inputPreview)
                        ps.setString(10, r.action)
                        ps.setString(11, r.status)
                        ps.setLong(12, r.durationMs)
                        ps.setObject(13, r.inputTokens, Types.BIGINT)
                        ps.setObject(14, r.outputTokens, Types.BIGINT)
                        ps.setObject(15, r.costUsd, Types.DOUBLE)
                        ps.setLong(16, r.credits)
                        // created_at is stored as epoch milliseconds, which is the unit every
                        // created_at >= ? filter in this class binds.
                        ps.setLong(17, r.timestamp.toEpochMilli())
                        ps.addBatch()
                    }
                    // A failure anywhere in the batch re-queues all of its records, including any
                    // the database already accepted.
                    ps.executeBatch()
                }
            }
        } catch (e: Exception) {
            // Put the batch back so the next flush retries it.
            buffer.addAll(batch)
            // The records were added back behind any queued in the meantime, so a retry can write
            // them out of their original order.
            throw e
        }
    }

    /** Records matching the filter, newest first. */
    fun query(filter: AuditEntry): List<AuditRecord> {
        // Without this flush, records still queued would be missing from the result.
        flush()
        val where = mutableListOf<String>()
        val args = mutableListOf<Any>()
        // Each non-null filter field adds one condition and one bound value, in the same order.
        // Example: projectId 7 and a timestamp give "WHERE project_id = ? AND created_at >= ?"
        // with args [7, millis].
        filter.sessionId?.let { where += "session_id = ?"; args += it }
        filter.memberId?.let { where += "member_id = ?"; args += it }
        filter.projectId?.let { where += "project_id = ?"; args += it }
        filter.userId?.let { where += "user_id = ?"; args += it }
        filter.timestamp?.let { where += "created_at >= ?"; args += it.toEpochMilli() }
        // id DESC breaks ties between rows stored in the same millisecond, so the newest insert
        // comes first.
        val sql = "SELECT * FROM audit_log" +
            (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
            " ORDER BY created_at DESC, id DESC LIMIT ?"
        // limit is added last because LIMIT ? is the final placeholder in the SQL.
        args += filter.limit
        return select(sql, args) { rs ->
            val rows = mutableListOf<AuditRecord>()
            // Rows are mapped while the result set is still open, because select closes it after
            // read returns.
            while (rs.next()) rows.add(rs.toRecord())
            rows
        }
    }

    /** Records of the project since [since] */
    fun countProjectRequests(projectId: Long, since: Instant): Long =
        scalar("SELECT COUNT(*) FROM audit_log WHERE project_id = ? AND created_at >= ?", projectId, since.toEpochMilli())

    /**
     * Adds member_id to the project-and-time filter, counting only that member's rows from since
     * onwards, inclusive.
     */
    fun countMemberRequests(projectId: Long, memberId: String, since: Instant): Long =
        scalar("SELECT COUNT(*) FROM audit_log WHERE project_id = ? AND member_id = ? AND created_at >= ?", projectId, memberId, since.toEpochMilli())

    /**
     * COALESCE turns the NULL that SUM returns over zero matching rows into 0.
     */
    fun sumProjectCredits(projectId: Long, since: Instant): Long =
        scalar("SELECT COALESCE(SUM(credits), 0) FROM audit_log WHERE project_id = ? AND created_at >= ?", projectId, since.toEpochMilli())

    fun sumMemberCredits(projectId: Long, memberId: String, since: Instant): Long =
        scalar("SELECT COALESCE(SUM(credits), 0) FROM audit_log WHERE project_id = ? AND member_id = ? AND created_at >= ?", projectId, memberId, since.toEpochMilli())

    /** Totals over every record */
    fun stats(): AuditStats {
        flush()
        // Column names are spliced into the SQL text, so only the fixed names passed below reach
        // this helper.
        fun grouped(column: String): Map<String, Long> =
            select("SELECT $column, COUNT(*) FROM audit_log GROUP BY $column", emptyList()) { rs ->
                val m = linkedMapOf<String, Long>()
                // Rows with a NULL group value are keyed "UNKNOWN"; the linked map keeps the order
                // in which the database returned the groups.
                while (rs.next()) m[rs.getString(1) ?: "UNKNOWN"] = rs.getLong(2)
                m
            }
        // An aggregate without GROUP BY always returns exactly one row, so a single rs.next() is
        // enough; both grouped queries run inside this read.
        return select("SELECT COUNT(*), COALESCE(SUM(duration_ms), 0), COALESCE(SUM(credits), 0) FROM audit_log", emptyList()) { rs ->
            rs.next()
            AuditStats(rs.getLong(1), grouped("execution_path"), grouped("status"), rs.getLong(2), rs.getLong(3))
        }
    }

    override fun close() {
        // shutdown() cancels future runs but does not interrupt one already in progress; because
        // flush() is synchronized, the final flush waits for that run to finish.
        flusher.shutdown()
        flush()
    }

    /**
     * Shared by the count and sum queries: it flushes first so queued records are counted, then
     * returns the first column of the first row, or 0 when there is no row.
     */
    private fun scalar(sql: String, vararg args: Any): Long {
        flush()
        return select(sql, args.toList()) { rs -> if (rs.next()) rs.getLong(1) else 0L }
    }

    private fun <T> select(sql: String, args: List<Any>, read: (ResultSet) -> T): T = withConnection { conn ->
        conn.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
            // use closes the result set after read returns, so read must consume all the rows it
            // needs before returning.
            ps.executeQuery().use(read)
        }
    }

    /**
     * Uses try/finally so the connection goes back to the provider even when the block throws.
     */
    private fun <T> withConnection(block: (Connection) -> T): T {
        val conn = db.getConnection(null)
        try {
            return block(conn)
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * getLong reports SQL NULL as 0, and wasNull() is what tells a real 0 apart from NULL.
     */
    private fun ResultSet.longOrNull(column: String): Long? = getLong(column).takeUnless { wasNull() }

    /**
     * valueOf throws IllegalArgumentException when execution_path holds a name that no AuditAction
     * constant has.
     */
    private fun ResultSet.toRecord() = AuditRecord(
        executionPath = AuditAction.valueOf(getString("execution_path")),
        sessionId = getString("session_id"),
        userId = getString("user_id"),
        userRole = getString("user_role"),
        memberId = getString("member_id"),
        projectId = longOrNull("project_id"),
        workflowId = getString("workflow_id"),
        channel = getString("channel"),
        inputPreview = getString("input_preview"),
        action = getString("action"),
        status = getString("status"),
        durationMs = getLong("duration_ms"),
        inputTokens = longOrNull("input_tokens"),
        outputTokens = longOrNull("output_tokens"),
        costUsd = getDouble("cost_usd").takeUnless { wasNull() },
        credits = getLong("credits"),
        timestamp = Instant.ofEpochMilli(getLong("created_at")),
        id = getLong("id")
    )
}
