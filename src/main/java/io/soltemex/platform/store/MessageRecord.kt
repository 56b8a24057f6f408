package io.soltemex.platform.store

/**
 * Message Record
 *
 * 세션 대화 메시지 한 건의 저장 레코드.
 */
data class MessageRecord(
    val role: String,
    val content: String,
    val timestamp: Long
)
