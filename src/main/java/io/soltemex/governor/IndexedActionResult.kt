/*
 * Runs one action through the governor's processSingleAction and tags the result with its index
 * and action, so concurrent callers can match outputs to positions.
 */
package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction

internal suspend fun indexedActionResult(
    i: Int, action: AgentAction, governor: ConversationalGovernor,
    record: ExecutionRecord?, totalActions: Int, originalText: String,
    onStep: (StepEvent) -> Unit,
) = Triple(i, action, governor.processSingleAction(action, record, totalActions, i, originalText, onStep))
