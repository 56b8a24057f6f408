/*
 * Runs each indexed action of a group concurrently on the IO dispatcher through
 * indexedActionResult and collects the triples; coroutineScope makes one failing action cancel the
 * others and rethrow.
 */
package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Run a group concurrently with Kotlin coroutines, return results in original order */
private suspend fun runActionGroup(
    group: List<IndexedValue<AgentAction>>, governor: ConversationalGovernor,
    record: ExecutionRecord?, totalActions: Int, originalText: String,
    onStep: (StepEvent) -> Unit,
): List<Triple<Int, AgentAction, String>> = coroutineScope {
    // awaitAll returns results in list order, not in completion order, so the output matches the
    // group's order.
    group.map { (i, action) ->
        async(Dispatchers.IO) { indexedActionResult(i, action, governor, record, totalActions, originalText, onStep) }
    }.awaitAll()
}
