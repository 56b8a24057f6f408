package io.soltemex.governor

// ============================================================================
// ConversationRecentSummary
// chat() 의 codeCtxActiveForRerun 판단용 최근 메시지 요약 조립
// ============================================================================

private val ConversationRecentSummary: (ConversationMessage) -> CharSequence = { it.content }
