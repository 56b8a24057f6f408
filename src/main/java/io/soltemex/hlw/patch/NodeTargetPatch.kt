package io.soltemex.hlw.patch

/** 노드 description 교체 ([NodeTargetUpdate]). */
data class NodeTargetPatch(
    val targetId: String
)
