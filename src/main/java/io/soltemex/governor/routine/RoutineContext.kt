package io.soltemex.governor.routine

import io.soltemex.governor.ConversationSession

/**
 * 루틴 실행 컨텍스트
 */
data class RoutineContext(
    val userMessage: String,
    val session: ConversationSession,
    val recentActions: List<ActionRecord> = emptyList(),
    val modifiedFiles: List<String> = emptyList(),
    val projectRoot: String? = null
)
