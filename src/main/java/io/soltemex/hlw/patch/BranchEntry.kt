package io.soltemex.hlw.patch

/** Decide 분기 하나 — key: 분기 키, value: 이동할 노드 ID. */
data class BranchEntry(
    val key: String,
    val value: String
)
