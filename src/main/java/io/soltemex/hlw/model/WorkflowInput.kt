package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * 워크플로우가 실행 시 받는 입력 변수 선언.
 */
@Serializable
data class WorkflowInput(
    val name: String,
    val type: String = "string",
    val description: String? = null,
    val required: Boolean = false,
    val defaultValue: String? = null
)
