package io.soltemex.platform.store

/**
 * Session record.
 */
data class SessionRecord(
    val sessionId: String,
    val userId: String,
    val projectId: Long?,           // Project scope
    val title: String?,
    val role: String,
    val createdAt: Long,
    val lastActiveAt: Long,
    val workflowState: String? = null, // Serialized workflow state
    val lastViewedAt: Long? = null,    // When the user last viewed this session; null = never viewed
    val color: String? = null          // Session highlight color key
)
