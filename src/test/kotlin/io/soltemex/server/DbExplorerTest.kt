package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.refusal
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The DB explorer (/api/v2/dbexplorer) against the local MariaDB: the test's own platform database. */
class DbExplorerTest {

    private val db = "soltemex_t_dbexplorer"

    private suspend fun ApplicationTestBuilder.connect(token: String): String {
        val res = client.api(HttpMethod.Post, "/api/v2/dbexplorer/connect", token,
            """{"driver":"mariadb","host":"127.0.0.1","port":3306,"database":"$db","username":"root"}""")
        assertEquals(HttpStatusCode.OK, res.status)
        return dataOf(res).jsonObject["connectionId"]!!.jsonPrimitive.content
    }

    @Test
    fun `a connection lists the tables and columns and runs a query`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (token, _) = signUp(client, "ada@example.com")
        val conn = connect(token)

        val tables = dataOf(client.api(HttpMethod.Get, "/api/v2/dbexplorer/$conn/tables?catalog=$db", token)).jsonArray
        assertTrue(tables.any { it.jsonObject["name"]!!.jsonPrimitive.content == "platform_users" }, tables.toString())
        val columns = dataOf(client.api(HttpMethod.Get, "/api/v2/dbexplorer/$conn/columns?catalog=$db&table=platform_users", token)).jsonArray
        val keys = columns.map { it.jsonObject }.filter { it["isPrimaryKey"]!!.jsonPrimitive.content.toBoolean() }
        assertEquals(listOf("user_id"), keys.map { it["name"]!!.jsonPrimitive.content })

        val query = client.api(HttpMethod.Post, "/api/v2/dbexplorer/$conn/query", token, """{"sql":"SELECT email FROM platform_users"}""")
        val result = dataOf(query).jsonObject
        assertEquals("SELECT", result["sqlType"]!!.jsonPrimitive.content)
        assertEquals(1, result["rowCount"]!!.jsonPrimitive.int)
        assertEquals("ada@example.com", result["rows"]!!.jsonArray.single().jsonArray.single().jsonPrimitive.content)

        // A read query that does not start with SELECT still returns its rows.
        val cte = dataOf(client.api(HttpMethod.Post, "/api/v2/dbexplorer/$conn/query", token,
            """{"sql":"WITH u AS (SELECT email FROM platform_users) SELECT email FROM u"}""")).jsonObject
        assertEquals(1, cte["rows"]?.jsonArray?.size, cte.toString())
        assertEquals("ada@example.com", cte["rows"]!!.jsonArray.single().jsonArray.single().jsonPrimitive.content)

        val closed = dataOf(client.api(HttpMethod.Delete, "/api/v2/dbexplorer/connections/$conn", token)).jsonObject
        assertEquals(true, closed["success"]!!.jsonPrimitive.content.toBoolean())
        assertEquals("400 TABLE_ERROR", refusal(client.api(HttpMethod.Get, "/api/v2/dbexplorer/$conn/tables", token)))
    }

    @Test
    fun `DDL is blocked, and a bad driver, host or missing table parameter is refused`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (token, _) = signUp(client, "ada@example.com")
        val conn = connect(token)

        val ddl = dataOf(client.api(HttpMethod.Post, "/api/v2/dbexplorer/$conn/query", token, """{"sql":"  drop table platform_users"}""")).jsonObject
        assertEquals("DDL", ddl["sqlType"]!!.jsonPrimitive.content)
        assertTrue(ddl["error"]!!.jsonPrimitive.content.startsWith("DDL statements"))
        val stillThere = dataOf(client.api(HttpMethod.Post, "/api/v2/dbexplorer/$conn/query", token, """{"sql":"SELECT COUNT(*) FROM platform_users"}"""))
        assertEquals("1", stillThere.jsonObject["rows"]!!.jsonArray.single().jsonArray.single().jsonPrimitive.content)

        assertEquals("400 CONNECTION_FAILED", refusal(client.api(HttpMethod.Post, "/api/v2/dbexplorer/connect", token, """{"driver":"db2","host":"h","database":"d"}""")))
        assertEquals("400 CONNECTION_FAILED", refusal(client.api(HttpMethod.Post, "/api/v2/dbexplorer/connect", token,
            """{"driver":"mysql","host":"127.0.0.1/other?x=","port":3306,"database":"$db"}""")))
        assertEquals("400 MISSING_PARAM", refusal(client.api(HttpMethod.Get, "/api/v2/dbexplorer/$conn/columns", token)))
    }
}
