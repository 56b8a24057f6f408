package io.soltemex.server.background

import java.util.UUID

/**
 * 저장된 알림
 */
data class Notification(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val sessionId: String?,
    val type: String,
    val title: String,
    val message: String,
    val taskId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var read: Boolean = false
)
