package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Knowledge ingestion and search through /api/v2/knowledge; embeddings come from the LLM stand-in. */
class KnowledgeApiTest {

    private val db = "soltemex_t_knowledge"
    private val jeju = """{"documentId":"doc-jeju","title":"Jeju shipping",
        "content":"The Jeju office ships tangerines every winter to customers in Seoul and Busan."}"""
    private val tax = """{"documentId":"doc-tax","title":"Tax",
        "content":"Corporate accounts file quarterly value added tax returns before the deadline."}"""
    private val query = """{"query":"winter tangerines from the Jeju office","minScore":0.1}"""

    @Test
    fun `an admin ingests a document, which is counted, found by a search sharing its words and deleted`() = testApplication {
        val url = TestServer.freshDbUrl(db)
        TestServer.seedStandInLlm(db)
        application { module(dbUrl = url) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (member, _) = signUp(client, "bob@example.com")
        assertEquals(HttpStatusCode.Forbidden, client.api(HttpMethod.Post, "/api/v2/knowledge/ingest", member, jeju).status)

        val ingested = client.api(HttpMethod.Post, "/api/v2/knowledge/ingest", admin, jeju)
        assertEquals(HttpStatusCode.Created, ingested.status)
        assertTrue(dataOf(ingested).jsonObject["chunkCount"]!!.jsonPrimitive.int > 0)
        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/knowledge/ingest", admin, tax).status)

        val size = dataOf(client.api(HttpMethod.Get, "/api/v2/knowledge/size", admin)).jsonObject
        assertTrue(size["count"]!!.jsonPrimitive.int >= 2, size.toString())
        assertEquals("gemini-embedding-001", size["embeddingModel"]!!.jsonPrimitive.content)

        val hits = dataOf(client.api(HttpMethod.Post, "/api/v2/knowledge/search", admin, query)).jsonObject["hits"]!!.jsonArray
        assertEquals("doc-jeju", hits.first().jsonObject["documentId"]!!.jsonPrimitive.content)

        val deleted = dataOf(client.api(HttpMethod.Delete, "/api/v2/knowledge/doc-jeju", admin)).jsonObject
        assertTrue(deleted["deleted"]!!.jsonPrimitive.int > 0)
        val after = dataOf(client.api(HttpMethod.Post, "/api/v2/knowledge/search", admin, query)).jsonObject["hits"]!!.jsonArray
        assertTrue(after.none { it.jsonObject["documentId"]!!.jsonPrimitive.content == "doc-jeju" })
    }

    @Test
    fun `a user ingests into his own scope and not into another user's`() = testApplication {
        val url = TestServer.freshDbUrl(db)
        TestServer.seedStandInLlm(db)
        application { module(dbUrl = url) }
        val (_, adminId) = signUp(client, "ada@example.com")
        val (member, memberId) = signUp(client, "bob@example.com")
        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/knowledge/users/$memberId/ingest", member, jeju).status)
        assertEquals(HttpStatusCode.Forbidden, client.api(HttpMethod.Post, "/api/v2/knowledge/users/$adminId/ingest", member, tax).status)
    }
}
