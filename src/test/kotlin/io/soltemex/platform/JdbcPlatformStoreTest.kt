/*
 * Exercises JdbcPlatformStore on fresh databases: user accounts, projects and their members, API
 * keys, partial user updates, per-scope user memory and project memory search. The tests pin rules
 * the store applies by itself, such as the first account becoming admin, the first project being
 * default and the creator joining as owner.
 */
package io.soltemex.platform

import io.soltemex.platform.model.MemberRole
import io.soltemex.platform.model.MemoryType
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.platform.store.JdbcPlatformStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JdbcPlatformStoreTest {

    /**
     * Each tag names its own database, so every test starts empty.
     */
    private fun freshStore(tag: String) = JdbcPlatformStore(TestDatabase.fresh("soltemex_test_platform_$tag"))

    @Test
    fun `accounts, projects, members and api keys work together`() {
        val store = freshStore("accounts")
        val admin = store.createUser("ada@example.com", "Ada", "hash-a")
        val bob = store.createUser("bob@example.com", "Bob", "hash-b")
        // The first user created is admin and may create projects; the second gets neither.
        assertTrue(admin.isAdmin && admin.canCreateProject)
        assertFalse(bob.isAdmin || bob.canCreateProject)
        assertEquals(bob.userId, store.findUserByName("bob@example.com")?.userId)

        val first = store.createProject("Alpha", "first", admin.userId)
        val second = store.createProject("Beta", null, admin.userId, "m-1")
        // The first project this user makes is default; the next one is not.
        assertTrue(first.isDefault)
        assertFalse(second.isDefault)
        // The creator is made OWNER without a separate call.
        assertEquals(MemberRole.OWNER, store.findProjectMember(first.projectId, admin.userId)?.role)

        assertFalse(store.hasProjectMember(second.projectId, bob.userId))
        store.addProjectMember(second.projectId, bob.userId, MemberRole.VIEWER)
        assertTrue(store.hasProjectMember(second.projectId, bob.userId))
        assertEquals(listOf(second.projectId), store.listUserProjects(bob.userId).map { it.projectId })
        // The second user sees only the project it was added to; the creator sees both, in
        // creation order.
        assertEquals(listOf(first.projectId, second.projectId), store.listUserProjects(admin.userId).map { it.projectId })

        // createApiKey returns the plain key together with the stored record, whose keyPrefix is
        // the start of that key.
        val (plain, record) = store.createApiKey(bob.userId, second.projectId, "ci", "read")
        assertTrue(plain.startsWith(record.keyPrefix))
        // Lookup needs the full plain key; the prefix alone finds nothing.
        assertEquals(record.id, store.findApiKey(plain)?.id)
        assertNull(store.findApiKey(record.keyPrefix))
        // The second revoke finds nothing left to revoke and returns false, and a revoked key is
        // no longer found.
        assertTrue(store.revokeApiKey(record.id))
        assertFalse(store.revokeApiKey(record.id))
        assertNull(store.findApiKey(plain))
    }

    @Test
    fun `partial updates change only the given fields and memories are kept per scope`() {
        val store = freshStore("updates")
        val u = store.createUser("carol@example.com", "Carol", "h")
        // Only the named field changes; displayName keeps its value.
        assertTrue(store.updateUser(u.userId, locale = "ko"))
        val after = store.findUser(u.userId)!!
        assertEquals("ko", after.locale)
        assertEquals("Carol", after.displayName)
        // Nothing to change: the answer says whether the row exists.
        assertTrue(store.updateUser(u.userId))
        // An unknown user id gives false.
        assertFalse(store.updateUser(999_999, displayName = "ghost"))

        val p = store.createProject("Gamma", null, u.userId)
        // A null project holds personal memory, each project has its own slot, and saving to the
        // same slot replaces its content.
        store.updateUserMemory(u.userId, null, "personal")
        store.updateUserMemory(u.userId, p.projectId, "project v1")
        store.updateUserMemory(u.userId, p.projectId, "project v2")
        assertEquals("personal", store.findUserMemory(u.userId, null)?.content)
        assertEquals("project v2", store.findUserMemory(u.userId, p.projectId)?.content)
    }

    @Test
    fun `memory search matches wildcards literally and skips archived memories`() {
        val store = freshStore("memories")
        val u = store.createUser("dan@example.com", "Dan", "h")
        val p = store.createProject("Delta", null, u.userId)
        fun save(title: String, active: Boolean = true) = store.saveProjectMemory(
            ProjectMemory(0, u.userId, p.projectId, MemoryType.CONTEXT, title, "body", "", active)
        )
        val pct = save("Discount 50% rule")
        save("Quota 500 rule")
        save("Old 50% rule", active = false)
        // % is matched as a literal character, so Quota 500 rule does not match, and the archived
        // row is skipped.
        assertEquals(listOf(pct.id), store.searchProjectMemories(p.projectId, u.userId, "50%").map { it.id })
        // includeArchived decides whether the inactive memory counts: 2 without it, 3 with it.
        assertEquals(2, store.listProjectMemories(p.projectId, u.userId, includeArchived = false).size)
        assertEquals(3, store.listProjectMemories(p.projectId, u.userId, includeArchived = true).size)
        assertNotNull(store.findProjectMemory(pct.id))
    }
}
