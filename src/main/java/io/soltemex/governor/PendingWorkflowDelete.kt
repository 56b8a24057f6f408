package io.soltemex.governor

/**
 * 워크플로우 삭제 확인 필요 시 대기 중인 삭제 정보.
 */
data class PendingWorkflowDelete(val workflowId: String, val name: String)
