package io.soltemex.governor

/**
 * Entry order sets each ordinal; reordering changes ordinal-based comparisons.
 */
enum class ChangeAction {
    MODIFY,        // 수정
    ABORT,         // 중단
    STATUS_QUERY   // 상태 조회
}
