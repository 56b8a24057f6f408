package io.soltemex.hlw.runner

/**
 * [NodeLayerPlanner.plan]의 결과 — 노드 인덱스 기준.
 *
 * @param nodeLayers 실행 레이어 (한 레이어의 노드끼리는 의존 없음)
 * @param isSequentialFallback 순환/교착으로 남은 노드를 하나씩 순차 레이어로 넣었는지
 * @param fallbackIds 순차 fallback 으로 들어간 노드
 * @param nodeDeps 노드별 선행 노드
 * @param producers 변수 이름 → 마지막 생산 노드
 * @param allProducers 변수 이름 → 모든 생산 노드 (선언 순)
 * @param decideTargets DECIDE 노드별 분기 대상 노드
 */
class GraphAnalysis(
    val nodeLayers: List<List<Int>>,
    val isSequentialFallback: Boolean,
    val fallbackIds: List<Int> = emptyList(),
    val nodeDeps: Array<out Set<Int>>,
    val producers: Map<String, Int>,
    val allProducers: Map<String, List<Int>>,
    val decideTargets: Array<Set<Int>> = emptyArray()
)
