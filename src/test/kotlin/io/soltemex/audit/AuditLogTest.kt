package io.soltemex.audit

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.runner.HlwExecutionResult
import io.soltemex.hlw.runner.NodeRecord
import io.soltemex.hlw.runner.RunStatus
import io.soltemex.platform.TestDatabase
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class AuditLogTest {

    @Test
    fun `a workflow run is recorded with its cost and counted against the project`() {
        AuditLog(TestDatabase.fresh("soltemex_test_audit_run")).use { log ->
            val since = Instant.now().minusSeconds(5)
            val run = HlwExecutionResult(
                executionId = "wf-1", status = RunStatus.COMPLETED, context = HlwContext(),
                nodeRecords = listOf(
                    NodeRecord("a", HlwNodeType.ACT, HlwStatus.SUCCESS, costCents = 12),
                    NodeRecord("b", HlwNodeType.TRANSFORM, HlwStatus.SUCCESS, costCents = 30)
                ),
                totalDurationMs = 900
            )
            val workflow = HlwWorkflow(id = "wf-1", name = "Nightly report")
            log.record(AuditEventFactory.create(run, workflow, AuditAction.WEBHOOK_TRIGGER, "u1", "admin", "webhook:github", 5))

            val stored = log.query(AuditEntry(projectId = 5)).single()
            assertEquals(listOf("wf-1", "Nightly report", "COMPLETED", "webhook:github"),
                listOf(stored.workflowId, stored.action, stored.status, stored.channel))
            assertEquals(42L, stored.credits)
            assertEquals(0.42, stored.costUsd)
            assertEquals(900L, stored.durationMs)
            assertEquals(1L, log.countProjectRequests(5, since))
            assertEquals(42L, log.sumProjectCredits(5, since))
            assertEquals(0L, log.countProjectRequests(6, since))
        }
    }

    @Test
    fun `queries combine filters newest first and stats group every record`() {
        val db = TestDatabase.fresh("soltemex_test_audit_query")
        val t0 = Instant.now().minusSeconds(600)
        AuditLog(db).use { log ->
            fun rec(member: String, secondsAfter: Long, status: String, credits: Long) = log.record(AuditRecord(
                AuditAction.DIRECT_HLW_API, memberId = member, projectId = 1, status = status,
                credits = credits, durationMs = 10, timestamp = t0.plusSeconds(secondsAfter)
            ))
            rec("m1", 0, "COMPLETED", 1)
            rec("m1", 100, "FAILED", 2)
            rec("m1", 200, "COMPLETED", 3)
            rec("m2", 300, "COMPLETED", 4)

            assertEquals(listOf(3L, 2L), log.query(AuditEntry(projectId = 1, memberId = "m1", timestamp = t0.plusSeconds(50))).map { it.credits })
            assertEquals(listOf(4L), log.query(AuditEntry(limit = 1)).map { it.credits })
            assertEquals(2L, log.countMemberRequests(1, "m1", t0.plusSeconds(50)))
            assertEquals(5L, log.sumMemberCredits(1, "m1", t0.plusSeconds(50)))
            val stats = log.stats()
            assertEquals(4L, stats.totalRecords)
            assertEquals(mapOf("COMPLETED" to 3L, "FAILED" to 1L), stats.byStatus)
            assertEquals(10L, stats.totalCredits)
            log.record(AuditRecord(AuditAction.DIRECT_HLW_API, projectId = 1))
        }
        // Closing writes what was still queued.
        AuditLog(db).use { assertEquals(5L, it.stats().totalRecords) }
    }
}
