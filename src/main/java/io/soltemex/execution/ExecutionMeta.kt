package io.soltemex.execution

import java.time.Duration
import java.time.Instant

/**
 * 단계 1건의 실행 메타데이터 (시각, 소요 시간, 실행 경로).
 */
data class ExecutionMeta(
    val stepId: String,
    val startedAt: Instant,
    val finishedAt: Instant,
    val stepPath: List<String> = emptyList()
) {
    /** finishedAt - startedAt (ms) */
    val durationMs: Long get() = Duration.between(startedAt, finishedAt).toMillis()

    companion object {
        fun of(stepId: String, startedAt: Instant, finishedAt: Instant, stepPath: List<String> = emptyList()) =
            ExecutionMeta(stepId, startedAt, finishedAt, stepPath)
    }
}
