package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 저장된 워크플로우 (GET /saved-workflows) 응답 항목.
 */
@Serializable
data class WorkflowDto(
    val workflowId: String,
    val name: String,
    val description: String? = null,
    val sessionId: String? = null,
    val userId: String? = null,
    val projectId: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val workflowJson: String
)
