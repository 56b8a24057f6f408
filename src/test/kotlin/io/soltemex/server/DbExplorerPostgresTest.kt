package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The DB explorer on the local PostgreSQL (127.0.0.1:5432, trust auth): its driver and a cut result. */
class DbExplorerPostgresTest {

    @Test
    fun `the explorer connects to PostgreSQL, lists its databases and tables, and a cut result has more`() = testApplication {
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres?user=postgres").use { c ->
            c.createStatement().use { it.execute("DROP DATABASE IF EXISTS $PG"); it.execute("CREATE DATABASE $PG") }
        }
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/$PG?user=postgres").use { c ->
            c.createStatement().use {
                it.execute("CREATE TABLE fruits (id INT PRIMARY KEY, name TEXT)")
                it.execute("INSERT INTO fruits VALUES (1, 'apple'), (2, 'pear'), (3, 'plum'), (4, 'fig'), (5, 'kiwi')")
            }
        }
        application { module(dbUrl = TestServer.freshDbUrl("soltemex_t_explorer")) }
        val (token, _) = signUp(client, "ada@example.com")
        val connect = client.api(HttpMethod.Post, "/api/v2/dbexplorer/connect", token,
            """{"driver":"postgresql","host":"127.0.0.1","port":5432,"database":"$PG","username":"postgres"}""")
        assertEquals(HttpStatusCode.OK, connect.status)
        val conn = dataOf(connect).jsonObject["connectionId"]!!.jsonPrimitive.content

        val schemas = dataOf(client.api(HttpMethod.Get, "/api/v2/dbexplorer/$conn/schemas", token)).jsonArray
        assertTrue(schemas.any { it.jsonObject["catalog"]!!.jsonPrimitive.content == PG }, schemas.toString())
        val tables = dataOf(client.api(HttpMethod.Get, "/api/v2/dbexplorer/$conn/tables?schema=public", token)).jsonArray
        assertEquals(listOf("fruits"), tables.map { it.jsonObject["name"]!!.jsonPrimitive.content })

        val query = dataOf(client.api(HttpMethod.Post, "/api/v2/dbexplorer/$conn/query", token,
            """{"sql":"SELECT name FROM fruits ORDER BY id","maxRows":2}""")).jsonObject
        assertEquals(2, query["rowCount"]!!.jsonPrimitive.int)
        assertEquals(listOf("apple", "pear"), query["rows"]!!.jsonArray.map { it.jsonArray.single().jsonPrimitive.content })
        assertTrue(query["hasMore"]!!.jsonPrimitive.boolean)
    }

    private companion object {
        const val PG = "soltemex_t_explorer_pg"
    }
}
