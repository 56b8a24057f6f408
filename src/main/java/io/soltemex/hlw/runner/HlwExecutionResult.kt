package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext

/**
 * 워크플로우 실행 한 건의 결과 ([HlwRunner.execute], [RunResultConverter.convert]).
 *
 * @param executionId 실행 대상 워크플로우의 ID
 * @param context 실행이 끝난 뒤의 변수 컨텍스트
 * @param nodeRecords 실행 순서대로의 노드 기록
 * @param error 실행을 멈춘 오류
 * @param scenarioName 워크플로우 이름
 */
data class HlwExecutionResult(
    val executionId: String,
    val status: RunStatus,
    val context: HlwContext,
    val nodeRecords: List<NodeRecord>,
    val totalDurationMs: Long,
    val error: String? = null,
    val scenarioName: String? = null
) {
    /** 마지막으로 출력을 낸 노드의 출력 (JSON 텍스트) */
    val outputJson: String? get() = nodeRecords.lastOrNull { it.output != null }?.output?.toString()
}
