package io.soltemex.governor

/**
 * Execution status.
 */
enum class ExecutionStatus {
    /** Continue execution */
    CONTINUE_EXECUTION,

    /** Waiting for the user */
    AWAIT_USER,

    /** Requires confirmation */
    NEEDS_CONFIRMATION,

    /** Long-running task */
    LONG_RUNNING
}
