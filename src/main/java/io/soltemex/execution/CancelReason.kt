package io.soltemex.execution

/**
 * 실행 취소 사유.
 */
enum class CancelReason {
    USER_REQUESTED,
    TIMEOUT,
    SHUTDOWN
}
