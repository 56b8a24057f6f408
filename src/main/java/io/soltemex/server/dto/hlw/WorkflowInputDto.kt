package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 입력 필드 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class WorkflowInputDto(
    val name: String,
    val type: String = "text",
    val description: String? = null,
    val required: Boolean = false,
    val defaultValue: String? = null
)
