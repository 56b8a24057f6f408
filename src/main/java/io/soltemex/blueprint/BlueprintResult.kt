package io.soltemex.blueprint

import io.soltemex.execution.ExecutionContext
import io.soltemex.runner.RunnerResult

/**
 * Blueprint 실행 결과.
 *
 * @property runnerResult StepRunner의 단계별 결과 (실행 순서)
 * @property context 실행에 쓴 컨텍스트 (단계 출력 조회용)
 */
class BlueprintResult(
    val blueprintId: String,
    val runnerResult: RunnerResult,
    val context: ExecutionContext
) {
    /** Every step ran and succeeded */
    val success: Boolean get() = runnerResult.success
}
