package io.soltemex.governor

// classifyWorkflowIntent 응답 파싱 결과.
private data class ParsedClass(
    val intent: String,
    val supersede: Boolean,
    val refName: String?,
    val wrapUp: Boolean,
    val newName: String?,
    val filter: ConversationalGovernor.FilterSpec?,
    val nodeQuery: String?,
)
