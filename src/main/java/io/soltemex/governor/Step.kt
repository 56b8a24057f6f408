package io.soltemex.governor

/**
 * Execution step
 */
data class Step(
    val intent: String,
    val taskType: TaskType?,
    /** Domain keyword */
    val domain: String? = null,
    /** Whether this step depends on the pool */
    val dependsOnPool: Boolean = false
) {
    /**
     * Replaces the generated toString, so output is labelled MacroStep rather than Step.
     */
    override fun toString(): String =
        "MacroStep(intent=$intent, taskType=$taskType, domain=$domain, dependsOnPool=$dependsOnPool)"
}
