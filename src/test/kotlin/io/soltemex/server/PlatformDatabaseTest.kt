package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The platform database the start opens: the local H2 file without a setting, a stored DbConfig at the next start. */
class PlatformDatabaseTest {

    @Test
    fun `without a database setting accounts and projects live in the H2 file under the home and outlast a restart`() {
        val home = Files.createTempDirectory("soltemex_t_home")
        val userHome = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        try {
            testApplication {
                application { module(dbUrl = null) }
                val (token, _) = signUp(client, "ada@example.com")
                assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/projects", token, """{"name":"Alpha"}""").status)
            }
            assertTrue(home.resolve(".soltemex/db/soltemex.mv.db").toFile().isFile)
            testApplication {
                application { module(dbUrl = null) }
                val login = client.api(HttpMethod.Post, "/api/v2/login", json = """{"email":"ada@example.com","password":"password-123"}""")
                val token = dataOf(login).jsonObject["token"]!!.jsonPrimitive.content
                val projects = dataOf(client.api(HttpMethod.Get, "/api/v2/projects", token)).jsonObject["projects"]!!.jsonArray
                assertEquals(listOf("Alpha"), projects.map { it.jsonObject["name"]!!.jsonPrimitive.content })
            }
        } finally {
            System.setProperty("user.home", userHome)
            home.toFile().deleteRecursively()
        }
    }

    @Test
    fun `a stored MYSQL config is the stores' database from the next start and keeps its save time`() {
        val boot = TestServer.freshDbUrl("soltemex_t_boot")
        TestServer.freshDbUrl("soltemex_t_target")
        var savedAt = 0L
        testApplication {
            application { module(dbUrl = boot) }
            val (token, _) = signUp(client, "ada@example.com")
            val put = client.api(HttpMethod.Put, "/api/v2/system/db", token,
                """{"type":"MYSQL","url":"jdbc:mysql://127.0.0.1:3306/soltemex_t_target","user":"root"}""")
            savedAt = dataOf(put).jsonObject["updatedAt"]!!.jsonPrimitive.long
        }
        testApplication {
            application { module(dbUrl = boot) }
            // The target database has no account yet: bea is its first, so its admin
            val (token, _) = signUp(client, "bea@example.com")
            val stored = dataOf(client.api(HttpMethod.Get, "/api/v2/system/db", token)).jsonObject
            assertEquals("MYSQL", stored["type"]!!.jsonPrimitive.content)
            assertEquals(savedAt, stored["updatedAt"]!!.jsonPrimitive.long)
        }
        assertEquals(listOf("bea@example.com"), emails("soltemex_t_target"))
        assertEquals(listOf("ada@example.com"), emails("soltemex_t_boot"))
    }

    private fun emails(db: String): List<String> {
        val provider = SimpleConnectionProvider("jdbc:mysql://127.0.0.1:3306/$db", "root", null)
        return try {
            provider.getConnection(null).use { c ->
                c.createStatement().executeQuery("SELECT email FROM platform_users ORDER BY user_id").use { rs ->
                    generateSequence { if (rs.next()) rs.getString(1) else null }.toList()
                }
            }
        } finally {
            provider.close()
        }
    }
}
