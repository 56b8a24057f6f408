package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 노드 요약 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class HlwNodeSummary(
    val id: String,
    val type: String,
    val description: String = ""
)
