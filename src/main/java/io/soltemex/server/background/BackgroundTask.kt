package io.soltemex.server.background

import java.util.UUID

/**
 * 백그라운드 태스크 메타데이터
 */
data class BackgroundTask(
    val taskId: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val userId: String,
    val type: String,
    val locale: String? = null,        // 사용자 로캘
    var status: TaskStatus = TaskStatus.PENDING,
    var progress: Int = 0,
    var progressDetail: String? = null,
    var resultMessage: String? = null,
    var error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var completedAt: Long? = null,
    var notified: Boolean = false
)
