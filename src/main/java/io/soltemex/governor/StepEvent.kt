package io.soltemex.governor

/**
 * 단계 기반 실행 이벤트.
 */
data class StepEvent(
    val stepId: String,
    val source: AgentMode,
    val title: String,
    val status: RunStatus,
    val nodeType: String? = null,
    val stepIndex: Int = 0,
    val totalSteps: Int? = null,
    val durationMs: Long? = null,
    val summary: String? = null,
    val detail: StepDetail? = null
)
