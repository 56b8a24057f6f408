package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 워크플로우 출력 시그니처.
 */
@Serializable
data class WorkflowOutputSig(
    val name: String,
    val type: String,
    val description: String? = null,
    val sourceNode: String? = null
)
