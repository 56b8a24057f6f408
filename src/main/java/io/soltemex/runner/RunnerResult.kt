package io.soltemex.runner

import io.soltemex.execution.ExecutionResult

/**
 * StepRunner 실행 보고: 실행된 단계의 결과 (실패한 단계에서 멈춘다).
 */
data class RunnerResult(
    val results: List<ExecutionResult>,
    /** 전달된 단계 수 (실패로 실행되지 못한 단계 포함) */
    val totalSteps: Int
) {
    /** 모든 단계가 실행되어 성공했는가 */
    val success: Boolean get() = results.size == totalSteps && results.all { it is ExecutionResult.Success }
}
