package io.soltemex.platform

import io.soltemex.platform.credential.CredentialOwner
import io.soltemex.platform.credential.CredentialRepositoryImpl
import io.soltemex.platform.credential.ServiceType
import io.soltemex.platform.crypto.ApiKeyCipher
import io.soltemex.platform.crypto.MetaStore
import io.soltemex.platform.model.BridgeConfig
import io.soltemex.platform.model.DbConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** MetaStore, ApiKeyCipher and the credential repository, which encrypts with the MetaStore's key. */
class SecretsTest {

    @Test
    fun `the first boot makes one encryption key and encrypted settings round-trip`() {
        val db = TestDatabase.fresh("soltemex_test_meta")
        val meta = MetaStore(db)
        val key = meta.getOrCreateEncryptionKey()
        assertEquals(key, MetaStore(db).getOrCreateEncryptionKey())
        assertTrue(ApiKeyCipher.isAvailable())

        meta.saveDbConfig(DbConfig(type = "mysql", url = "jdbc:mysql://db/x", user = "u", password = "s3cret"))
        assertEquals("s3cret", meta.loadDbConfig()?.password)
        val stored = db.getConnection(null).use { c ->
            c.createStatement().executeQuery("SELECT meta_value FROM soltemex_meta WHERE meta_key = 'db_config_enc'")
                .let { rs -> rs.next(); rs.getString(1) }
        }
        assertFalse(stored.contains("s3cret"))
        db.getConnection(null).use { c -> c.createStatement().executeUpdate("UPDATE soltemex_meta SET meta_value = 'AAAAAAAAAAAAAAAAAAAAAAAA' WHERE meta_key = 'db_config_enc'") }
        assertNull(meta.loadDbConfig())
    }

    @Test
    fun `eula acceptance is per version and the bridge flag needs a saved bridge`() {
        val meta = MetaStore(TestDatabase.fresh("soltemex_test_meta_flags"))
        meta.acceptEula()
        meta.acceptEula()
        assertTrue(meta.isEulaAccepted())
        assertFalse(meta.isEulaAccepted("2.0"))

        meta.setBridgeConnected(true)
        assertNull(meta.loadBridgeConfig())
        meta.saveBridgeConfig(BridgeConfig(url = "ws://127.0.0.1:9"))
        meta.setBridgeConnected(true)
        val seen = meta.loadBridgeConfig()!!
        assertTrue(seen.active && seen.lastSeen > 0)
        meta.setBridgeConnected(false)
        assertEquals(seen.copy(active = false, updatedAt = 0), meta.loadBridgeConfig()?.copy(updatedAt = 0))
    }

    private fun credentials(tag: String): CredentialRepositoryImpl {
        val db = TestDatabase.fresh("soltemex_test_cred_$tag")
        MetaStore(db)
        return CredentialRepositoryImpl(db)
    }

    @Test
    fun `a credential is found by scope precedence and read back decrypted or masked`() {
        val repo = credentials("lookup")
        repo.save("sys", CredentialOwner.SYSTEM, serviceType = ServiceType.SLACK, serviceName = "org", data = mapOf("token" to "xoxb-system"))
        repo.save("proj", CredentialOwner.PROJECT, projectId = 7, serviceType = ServiceType.SLACK, serviceName = "team", data = mapOf("token" to "xoxb-project"))
        repo.save("mine", CredentialOwner.USER, ownerUserId = 1, serviceType = ServiceType.SLACK, serviceName = "me", data = mapOf("token" to "xoxb-user", "pin" to "1234"))

        assertEquals("mine", repo.findByServiceType(ServiceType.SLACK, ownerUserId = 1, projectId = 7))
        assertEquals("proj", repo.findByServiceType(ServiceType.SLACK, ownerUserId = 2, projectId = 7))
        assertEquals("sys", repo.findByServiceType(ServiceType.SLACK, ownerUserId = 2))
        assertNull(repo.findByServiceType(ServiceType.SMTP, ownerUserId = 1, projectId = 7))

        assertEquals(mapOf("token" to "xoxb-user", "pin" to "1234"), repo.loadData("mine"))
        val shown = repo.findById("mine")!!
        assertEquals(mapOf("token" to "xo****", "pin" to "****"), shown.maskedData)
        assertEquals(listOf("token", "pin"), shown.fieldNames)
    }

    @Test
    fun `listing is limited to what the caller may see and saving an id replaces it`() {
        val repo = credentials("list")
        repo.save("sys", CredentialOwner.SYSTEM, serviceType = ServiceType.SMTP, serviceName = "mail", data = mapOf("host" to "h"))
        repo.save("p7", CredentialOwner.PROJECT, projectId = 7, serviceType = ServiceType.DB, serviceName = "db", data = mapOf("url" to "u"))
        repo.save("u1", CredentialOwner.USER, ownerUserId = 1, serviceType = ServiceType.API, serviceName = "api", data = mapOf("key" to "k"))
        repo.save("u2", CredentialOwner.USER, ownerUserId = 2, serviceType = ServiceType.API, serviceName = "api", data = mapOf("key" to "k"))

        assertEquals(listOf("sys", "p7", "u2"), repo.list(ownerUserId = 2, projectId = 7).map { it.id })
        assertEquals(emptyList(), repo.listByScope(CredentialOwner.PROJECT, projectId = null))
        assertEquals(listOf("u1"), repo.listByScope(CredentialOwner.USER, ownerUserId = 1).map { it.id })

        repo.save("u1", CredentialOwner.USER, ownerUserId = 1, serviceType = ServiceType.API, serviceName = "renamed", data = mapOf("key" to "k2"))
        assertEquals(listOf("renamed"), repo.listByScope(CredentialOwner.USER, ownerUserId = 1).map { it.serviceName })
        assertTrue(repo.deleteById("u1"))
        assertFalse(repo.deleteById("u1"))
        assertNull(repo.loadData("u1"))
    }

    @Test
    fun `a re-save that the database rejects keeps the stored credential`() {
        val repo = credentials("resave")
        repo.save("u1", CredentialOwner.USER, ownerUserId = 1, serviceType = ServiceType.API, serviceName = "api", data = mapOf("key" to "k"))
        assertFailsWith<Exception> {
            repo.save("u1", CredentialOwner.USER, ownerUserId = 1, serviceType = ServiceType.API, serviceName = "n".repeat(200), data = mapOf("key" to "k2"))
        }
        assertEquals(mapOf("key" to "k"), repo.loadData("u1"))
    }
}
