package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 워크플로우 입력 시그니처.
 */
@Serializable
data class WorkflowInputSig(
    val name: String,
    val type: String,
    val description: String? = null,
    val required: Boolean = false,
    val default: String? = null
)
