package io.soltemex.governor

/**
 * [ConversationalGovernor.generateDraft]의 결과 — Draft, 제안 제목, 채팅에 보일 메시지
 */
data class GovernorDraftResponse(
    val draftSpec: DraftSpec,
    val suggestedTitle: String,
    val assistantMessage: String? = null
)
