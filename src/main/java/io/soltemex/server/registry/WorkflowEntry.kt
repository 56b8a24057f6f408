package io.soltemex.server.registry

import io.soltemex.hlw.model.HlwWorkflow

/**
 * 레지스트리에 등록된 HLW 워크플로우 한 건.
 *
 * [workflowJson] holds the text the workflow was parsed from (or re-serialised after a fix).
 * lastRunAt / lastRunStatus / runCount are advanced by [ServiceRegistry.saveExecution].
 */
data class WorkflowEntry(
    val id: String,
    val workflow: HlwWorkflow,
    val workflowJson: String,
    val createdAt: String,
    val projectId: Long? = null,
    val ownerId: Long? = null,
    val visibility: String = "PRIVATE",
    val origin: String? = null,
    val projectName: String? = null,
    val ownerAlias: String? = null,
    val updatedAt: String? = null,
    val lastRunAt: String? = null,
    val lastRunStatus: String? = null,
    val runCount: Int = 0,
    val tags: List<String> = emptyList(),
    val note: String? = null,
    val color: String? = null
)
