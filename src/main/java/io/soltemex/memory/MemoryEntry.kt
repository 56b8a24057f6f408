package io.soltemex.memory

/**
 * MemoryEntry — 장기기억 한 건 (memory_entries 테이블의 한 행).
 *
 * id 0 means not stored yet; JdbcMemoryRepository.insert returns a copy with the generated id.
 */
data class MemoryEntry(
    val id: Long = 0L,
    val userId: Long,
    val type: LongTermMemoryType,
    val source: LongTermMemorySource,
    val title: String,
    val content: String,
    val sessionId: String? = null,
    val embeddingSynced: Boolean = false,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt
)
