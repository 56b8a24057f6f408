package io.soltemex.governor.tools

import io.soltemex.hlw.store.WorkflowRecord

// Formats a workflow record as a single list line.
object EntryLineFormatter : (WorkflowRecord) -> CharSequence {
    override fun invoke(record: WorkflowRecord): CharSequence {
        return "- [${record.workflowId}] ${record.name} (${record.visibility})"
    }
}
