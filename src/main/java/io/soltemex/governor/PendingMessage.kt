package io.soltemex.governor

/**
 * 중단 보류 중인 사용자 메시지
 */
data class PendingMessage(
    val message: String,
    val receivedAt: Long = System.currentTimeMillis()
)
