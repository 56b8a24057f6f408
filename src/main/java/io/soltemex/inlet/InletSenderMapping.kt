package io.soltemex.inlet

/**
 * 채널 내부 sender id → soltemex 사용자 매핑 (inlet_sender_mappings 테이블의 한 행).
 */
data class InletSenderMapping(
    val inletId: Long,
    val senderId: String,
    val targetUserId: Long,
    val createdAt: String = ""
)
