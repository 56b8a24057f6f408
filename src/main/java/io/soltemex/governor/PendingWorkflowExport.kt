package io.soltemex.governor

/**
 * 내보내기(export) 확인을 기다리는 워크플로우 한 건.
 */
data class PendingWorkflowExport(val workflowId: String, val name: String, val format: String = "json")
