/*
 * Runs JdbcInletStore and JdbcInletSenderMappingStore against a fresh test database per test,
 * checking create, read, update, list and delete of inlets and the upsert of per-sender routing.
 * Each test seeds only the projects and platform_users rows that the inlet tables' foreign keys
 * need, so a row naming any other id is refused by the database. The mapping test also shows that
 * deleting an inlet takes its sender mappings with it.
 */
package io.soltemex.inlet

import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.platform.TestDatabase
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JdbcInletStoreTest {

    /**
     * The inlet tables' foreign keys name projects(project_id) and platform_users(user_id); the
     * test database holds just those keys.
     */
    private fun database(tag: String): SimpleConnectionProvider {
        // Each test passes its own tag, giving a distinct database name.
        val db = TestDatabase.fresh("soltemex_test_inlet_$tag")
        db.getConnection(null).use { c ->
            c.createStatement().use { s ->
                s.execute("CREATE TABLE projects (project_id BIGINT PRIMARY KEY)")
                s.execute("CREATE TABLE platform_users (user_id BIGINT PRIMARY KEY)")
                s.execute("INSERT INTO projects VALUES (1), (2)")
                s.execute("INSERT INTO platform_users VALUES (10), (11), (12)")
            }
        }
        return db
    }

    /**
     * Every inlet shares the same channel settings; only project, creator, target and the active
     * flag differ between calls.
     */
    private fun inlet(project: Long, creator: Long?, target: Long? = null, active: Boolean = true) =
        InletConfig(projectId = project, channelType = "telegram", channelConfigJson = """{"chat":"c"}""",
            botProfileJson = """{"name":"bot"}""", isActive = active, createdByUserId = creator, targetUserId = target)

    @Test
    fun `inlets are created for a project, routed to their creator by default and listed`() {
        val store = JdbcInletStore(database("crud"))
        val a = store.create(inlet(1, creator = 10))
        val b = store.create(inlet(1, creator = 11, target = 12))
        val c = store.create(inlet(2, creator = 10, active = false))
        // With no target given, create routes the inlet to its creator, 10.
        assertEquals(10L, a.targetUserId)
        assertEquals(12L, store.findById(b.inletId)?.targetUserId)

        // Updating with a null target resets it to the creator (11) instead of storing null, and
        // the update stamps updatedAt.
        assertTrue(store.update(b.copy(channelType = "discord", targetUserId = null)))
        val updated = store.findById(b.inletId)!!
        assertEquals("discord", updated.channelType)
        assertEquals(11L, updated.targetUserId)
        assertTrue(updated.updatedAt != null)

        // listByProject and listActive return creation order; c is absent from both, being in
        // project 2 and inactive.
        assertEquals(listOf(a.inletId, b.inletId), store.listByProject(1).map { it.inletId })
        assertEquals(listOf(a.inletId, b.inletId), store.listActive().map { it.inletId })
        // listByCreator orders the other way: c, created after a, comes first.
        assertEquals(listOf(c.inletId, a.inletId), store.listByCreator(10).map { it.inletId })
        assertTrue(store.delete(c.inletId))
        assertNull(store.findById(c.inletId))
        // Updating an inlet that was deleted reports false rather than throwing.
        assertFalse(store.update(c))
    }

    @Test
    fun `sender mappings are upserted per inlet and go with their inlet`() {
        val db = database("senders")
        val inlets = JdbcInletStore(db)
        val mappings = JdbcInletSenderMappingStore(db)
        val inlet = inlets.create(inlet(1, creator = 10))

        mappings.upsert(InletSenderMapping(inlet.inletId, "tg:42", 11))
        // A second upsert for the same inlet and sender replaces the target, so one row for tg:42
        // remains, pointing at 12.
        mappings.upsert(InletSenderMapping(inlet.inletId, "tg:42", 12))
        mappings.upsert(InletSenderMapping(inlet.inletId, "tg:7", 10))
        assertEquals(12L, mappings.findMapping(inlet.inletId, "tg:42")?.targetUserId)
        assertEquals(setOf("tg:42", "tg:7"), mappings.listForInlet(inlet.inletId).map { it.senderId }.toSet())
        // User 999 is not in platform_users, so the foreign key rejects the row with SQLException.
        assertFailsWith<SQLException> { mappings.upsert(InletSenderMapping(inlet.inletId, "tg:9", 999)) }

        assertTrue(mappings.delete(inlet.inletId, "tg:7"))
        // The second delete finds no row and returns false.
        assertFalse(mappings.delete(inlet.inletId, "tg:7"))
        inlets.delete(inlet.inletId)
        // Deleting the inlet also removed its remaining mapping, so the lookup is null.
        assertNull(mappings.findMapping(inlet.inletId, "tg:42"))
    }
}
