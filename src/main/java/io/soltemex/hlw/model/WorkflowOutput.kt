package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * 워크플로우가 내는 출력 변수 선언. sourceNode: 값을 만드는 노드 ID.
 */
@Serializable
data class WorkflowOutput(
    val name: String,
    val type: String = "string",
    val description: String? = null,
    val sourceNode: String? = null
)
