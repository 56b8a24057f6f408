package io.soltemex.governor

/**
 * Shortened text of one execution, used when joining the execution summary.
 */
internal object SummaryPrefix {
    /**
     * Keeps at most the first 200 characters; shorter output is returned whole.
     */
    fun takeSummaryPrefix(execution: TurnExecution): CharSequence {
        return execution.summary.take(200)
    }

}
