package io.soltemex.governor

/**
 * Real-time progress event emitted on state transitions.
 */
data class ProgressEvent(
    val phase: BuildEventType,
    val detail: String? = null,
    val stepIndex: Int? = null,
    val totalSteps: Int? = null
)
