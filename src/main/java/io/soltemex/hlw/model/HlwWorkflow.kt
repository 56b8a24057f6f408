package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * HLW 워크플로우 — [io.soltemex.hlw.parser.HlwParser]가 JSON에서 만든다.
 */
@Serializable
data class HlwWorkflow(
    val id: String,
    val name: String,
    val description: String = "",
    val version: String = "1.0",
    val trigger: HlwTrigger = HlwTrigger(),
    val nodes: List<HlwNode> = emptyList(),
    val inputs: List<WorkflowInput> = emptyList(),
    val outputs: List<WorkflowOutput> = emptyList()
)
