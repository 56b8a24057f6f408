/*
 * Formats a workflow as its bold name plus the last 8 characters of its ID in code style; IDs
 * shorter than 8 characters appear whole.
 */
package io.soltemex.governor

import kotlin.text.takeLast

private val formatWorkflowName: (PendingWorkflowDelete) -> String = { workflow ->
    val shortId = workflow.workflowId.takeLast(8)
    "**${workflow.name}** (`$shortId`)"
}
