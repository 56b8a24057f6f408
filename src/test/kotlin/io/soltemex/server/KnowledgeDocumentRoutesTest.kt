package io.soltemex.server

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

/** Knowledge documents: bulk import and the document list at their paths, an upload's name, a project ingest's chunk count. */
class KnowledgeDocumentRoutesTest {

    private val db = "soltemex_t_knowledge_docs"

    private fun serve(block: suspend ApplicationTestBuilder.(String) -> Unit) = testApplication {
        val url = TestServer.freshDbUrl(db)
        TestServer.seedStandInLlm(db)
        application { module(dbUrl = url) }
        block(signUp(client, "ada@example.com").first)
    }

    private suspend fun ApplicationTestBuilder.listed(admin: String, query: String): JsonObject =
        dataOf(client.api(HttpMethod.Get, "/api/v2/knowledge/search/documents?$query", admin))
            .jsonObject["documents"]!!.jsonArray.single().jsonObject

    @Test
    fun `a bulk import answers at ingest-bulk-knowledge and its document is listed at search-documents`() = serve { admin ->
        val bulk = """{"documents":[{"title":"Harbour log","content":"Ships enter the harbour at dawn."}]}"""
        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/knowledge/ingest/bulk-knowledge", admin, bulk).status)
        assertEquals("Harbour log", listed(admin, "keyword=Harbour")["title"]!!.jsonPrimitive.content)
    }

    @Test
    fun `an uploaded file is titled with its own name`() = serve { admin ->
        val res = client.submitFormWithBinaryData("/api/v2/knowledge/ingest/file", formData {
            append("file", "Notes on tangerine crates.".toByteArray(), Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"notes.txt\"") })
        }) { bearerAuth(admin) }
        assertEquals(HttpStatusCode.Created, res.status)
        val id = dataOf(res).jsonObject["documentId"]!!.jsonPrimitive.content
        assertEquals("notes.txt", dataOf(client.api(HttpMethod.Get, "/api/v2/knowledge/$id", admin)).jsonObject["title"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a project ingest lists the chunk count it reported`() = serve { admin ->
        val doc = """{"documentId":"p-doc","title":"Runbook","content":"Restart the queue worker after each deploy."}"""
        val chunks = dataOf(client.api(HttpMethod.Post, "/api/v2/knowledge/projects/7/ingest", admin, doc)).jsonObject["chunkCount"]!!.jsonPrimitive.int
        assertEquals(chunks, listed(admin, "scope=project:7")["chunkCount"]!!.jsonPrimitive.int)
        assertEquals(true, chunks > 0)
    }
}
