/*
 * Checks JdbcMemoryRepository against fresh test databases: inserts assign growing ids, listing
 * and keyword search are per user and skip deactivated entries unless asked not to, and an
 * embedding queue returns entries still waiting to be synced. Deactivation hides rows without
 * removing them, so a later bulk delete still counts them.
 */
package io.soltemex.memory

import io.soltemex.platform.TestDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JdbcMemoryRepositoryTest {

    /**
     * Every entry shares the source and a session id built from the user; createdAt sets the order
     * of listings and of the queue.
     */
    private fun entry(user: Long, type: LongTermMemoryType, title: String, content: String, at: Long) =
        MemoryEntry(userId = user, type = type, source = LongTermMemorySource.SESSION_END, title = title, content = content,
            sessionId = "s-$user", createdAt = at)

    @Test
    fun `memories are stored, listed by type and searched, and deactivation hides them`() {
        val repo = JdbcMemoryRepository(TestDatabase.fresh("soltemex_test_memory_crud"))
        val profile = repo.insert(entry(1, LongTermMemoryType.PROFILE, "Prefers Korean", "Answer in Korean", 1000))
        val episode = repo.insert(entry(1, LongTermMemoryType.EPISODE, "Deploy night", "Fixed the nginx config", 2000))
        repo.insert(entry(2, LongTermMemoryType.EPISODE, "Other user", "nginx too", 3000))
        assertTrue(profile.id > 0 && episode.id > profile.id)
        assertEquals(episode, repo.findById(episode.id))

        // listByUser is newest first: the episode at 2000 before the profile at 1000.
        assertEquals(listOf(episode.id, profile.id), repo.listByUser(1).map { it.id })
        assertEquals(listOf(profile.id), repo.listByUser(1, LongTermMemoryType.PROFILE).map { it.id })
        // Search covers only the given user's entries, so user 2's matching entry stays out.
        assertEquals(listOf(episode.id), repo.searchByKeyword(1, "nginx").map { it.id })

        assertTrue(repo.deactivate(episode.id))
        assertEquals(listOf(profile.id), repo.listByUser(1).map { it.id })
        // activeOnly = false still returns the deactivated entry.
        assertEquals(2, repo.listByUser(1, activeOnly = false).size)
        assertTrue(repo.searchByKeyword(1, "nginx").isEmpty())
        assertEquals(1, repo.countActive(1))
    }

    @Test
    fun `the embedding queue holds active unsynced entries oldest first and bulk operations count rows`() {
        val repo = JdbcMemoryRepository(TestDatabase.fresh("soltemex_test_memory_sync"))
        val old = repo.insert(entry(5, LongTermMemoryType.SEMANTIC, "a", "a", 100))
        val mid = repo.insert(entry(5, LongTermMemoryType.SEMANTIC, "b", "b", 200))
        val new = repo.insert(entry(6, LongTermMemoryType.SEMANTIC, "c", "c", 300))
        repo.deactivate(mid.id)
        // The queue leaves out the deactivated mid and runs oldest first across users.
        assertEquals(listOf(old.id, new.id), repo.listUnsyncedEntries().map { it.id })
        assertTrue(repo.markEmbeddingSynced(old.id))
        assertEquals(listOf(new.id), repo.listUnsyncedEntries().map { it.id })

        // Only old is still active for user 5, so one row changes.
        assertEquals(1, repo.deactivateAllByUser(5))
        assertEquals(0, repo.countActive(5))
        // Deletion counts inactive rows too: both of user 5's entries go, and user 6's remains.
        assertEquals(2, repo.deleteByUser(5))
        assertEquals(1, repo.listByUser(6, activeOnly = false).size)
    }
}
