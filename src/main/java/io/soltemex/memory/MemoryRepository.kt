/*
 * Contract for storing and querying long-term memory entries per user. When arguments are omitted,
 * listByUser returns up to 50 active entries of any type, searchByKeyword up to 10 matches, and
 * listUnsyncedEntries up to 100 entries.
 */
package io.soltemex.memory

/**
 * MemoryRepository — Long-term memory CRUD interface.
 */
interface MemoryRepository {

    fun insert(entry: MemoryEntry): MemoryEntry

    fun findById(id: Long): MemoryEntry?

    fun listByUser(
        userId: Long,
        type: LongTermMemoryType? = null,
        activeOnly: Boolean = true,
        limit: Int = 50
    ): List<MemoryEntry>

    fun searchByKeyword(userId: Long, keyword: String, limit: Int = 10): List<MemoryEntry>

    fun deactivate(id: Long): Boolean

    fun deactivateAllByUser(userId: Long): Int

    fun deleteByUser(userId: Long): Int

    fun countActive(userId: Long): Int

    fun markEmbeddingSynced(id: Long): Boolean

    fun listUnsyncedEntries(limit: Int = 100): List<MemoryEntry>
}
