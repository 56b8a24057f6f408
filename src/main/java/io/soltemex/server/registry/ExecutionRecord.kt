package io.soltemex.server.registry

import io.soltemex.hlw.runner.HlwExecutionResult

/**
 * 워크플로우 실행 한 건의 기록 (API, webhook, scheduler 실행 공통).
 */
data class ExecutionRecord(
    val executionId: String,
    val workflowId: String,
    val result: HlwExecutionResult,
    val startedAt: String,
    val projectId: Long? = null
)
