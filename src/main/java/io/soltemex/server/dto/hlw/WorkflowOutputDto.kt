package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 출력 필드 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class WorkflowOutputDto(
    val name: String,
    val type: String? = null,
    val description: String? = null,
    val sourceNode: String? = null
)
