package io.soltemex.governor

/**
 * TaskContext — per-task context
 *
 * Holds the execution history, artifacts and facts of a single task.
 */
data class TaskContext(
    /** Execution history within the task */
    val executionHistory: MutableList<TurnExecution> = mutableListOf(),

    /** Produced artifacts */
    val artifacts: MutableMap<String, String> = mutableMapOf(),

    /** Facts related to the task */
    val facts: MutableMap<String, String> = mutableMapOf(),
) {
    /** Execution history under the names the task list and sorting read */
    val turns: List<TurnExecution> get() = executionHistory
    val history: List<TurnExecution> get() = executionHistory

    /** Slot values collected for the task (kept with the facts) */
    val slotValues: MutableMap<String, String> get() = facts

    /** Clears history, artifacts and facts */
    fun clear() {
        // Empties the same collection instances in place; copies from copy() share them and are
        // cleared too.
        executionHistory.clear()
        artifacts.clear()
        facts.clear()
    }
}
