package io.soltemex.audit

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.runner.HlwExecutionResult

/**
 * 워크플로 실행 결과로 감사 기록을 만든다.
 *
 * One form for every caller: create(result, workflow, action, userId, userRole, channel, projectId).
 */
object AuditEventFactory {

    /**
     * status and duration come from the result; credits are the nodes' cost in cents, and costUsd
     * the same amount in dollars.
     *
     * @param channel 요청이 들어온 통로 (예: "webhook:github", "SCHEDULED_HLW")
     */
    fun create(
        result: HlwExecutionResult,
        workflow: HlwWorkflow,
        action: AuditAction,
        userId: String?,
        userRole: String?,
        channel: String?,
        projectId: Long?
    ): AuditRecord {
        val costCents = result.nodeRecords.sumOf { it.costCents.toLong() }
        return AuditRecord(
            executionPath = action,
            userId = userId,
            userRole = userRole,
            projectId = projectId,
            workflowId = workflow.id,
            channel = channel,
            action = workflow.name,
            status = result.status.name,
            durationMs = result.totalDurationMs,
            costUsd = costCents / 100.0,
            credits = costCents
        )
    }
}
