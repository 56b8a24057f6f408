package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Registry 목록 항목 — 워크플로우와 그 입력/출력 시그니처 (GET /saved-workflows/registry, /search, /{name}).
 */
@Serializable
data class WorkflowRegistryEntry(
    val workflowId: String,
    val name: String,
    val description: String? = null,
    val domain: String? = null,
    val intent: String? = null,
    val origin: String,
    val visibility: String,
    val inputs: List<WorkflowInputSig> = emptyList(),
    val outputs: List<WorkflowOutputSig> = emptyList(),
    val nodeCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
