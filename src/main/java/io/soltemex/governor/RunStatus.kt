package io.soltemex.governor

/**
 * RunStatus — result status of a run
 */
enum class RunStatus {
    /**
     * Appending new values keeps existing ordinals; inserting or reordering shifts them.
     */
    RUNNING, SUCCESS, FAIL
}
