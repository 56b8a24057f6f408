package io.soltemex.governor

/**
 * 응답 이후의 다음 단계 — [ExecutionStatus]의 다른 이름.
 */
typealias NextAction = ExecutionStatus
