package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * HLW 실행 메타데이터 — 어느 워크플로우의 어느 실행인지.
 * depth: SubWorkflow 중첩 깊이 (최상위 0).
 */
@Serializable
data class HlwMeta(
    val workflowId: String? = null,
    val executionId: String? = null,
    val depth: Int = 0
)
