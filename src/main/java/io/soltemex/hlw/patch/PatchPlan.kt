package io.soltemex.hlw.patch

/**
 * 수정 요청을 분류한 결과 ([PatchClassifier]).
 *
 * @param targetNodeIds 영향받는 노드 ID
 * @param afterNodeId INSERT 의 삽입 위치 노드 ID
 */
data class PatchPlan(
    val tier: PatchTier,
    val targetNodeIds: List<String>,
    val reason: String,
    val afterNodeId: String? = null
)
