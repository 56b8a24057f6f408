package io.soltemex.server

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assumptions.assumeTrue
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The root-level pline API (/api/v2/pline): a local caller names itself with X-User-Id. */
class PlineApiTest {

    private val db = "soltemex_t_pline"

    private suspend fun ApplicationTestBuilder.pline(path: String, body: String): HttpResponse =
        client.post("/api/v2/pline$path") {
            header("X-User-Id", "1")
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    private suspend fun bodyOf(res: HttpResponse): JsonObject = Json.parseToJsonElement(res.bodyAsText()).jsonObject

    @Test
    fun `a pline is registered with its code, listed in the saved-workflow registry and deleted`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")

        val res = pline("/register", """{"name":"Daily digest","pythonCode":"print('digest')","description":"mail the digest"}""")
        assertEquals(HttpStatusCode.OK, res.status)
        val saved = bodyOf(res)["data"]!!.jsonObject
        val id = saved["workflowId"]!!.jsonPrimitive.content
        assertTrue(id.startsWith("pline-"), id)
        assertEquals("saved", saved["status"]!!.jsonPrimitive.content)

        val registry = dataOf(client.api(HttpMethod.Get, "/api/v2/saved-workflows/registry", admin)).jsonArray
        val entry = registry.map { it.jsonObject }.single { it["workflowId"]!!.jsonPrimitive.content == id }
        assertEquals("Daily digest", entry["name"]!!.jsonPrimitive.content)
        assertEquals("manual", entry["origin"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Delete, "/api/v2/saved-workflows/$id", admin).status)
        assertEquals(HttpStatusCode.NotFound, client.api(HttpMethod.Delete, "/api/v2/saved-workflows/$id", admin).status)
    }

    @Test
    fun `pline calls are checked before they reach the store or the LLM`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }

        assertEquals("name required", bodyOf(pline("/register", """{"pythonCode":"x=1"}"""))["error"]!!.jsonPrimitive.content)
        val noCode = pline("/register", """{"name":"n"}""")
        assertEquals(HttpStatusCode.BadRequest, noCode.status)
        assertEquals("pythonCode required", bodyOf(noCode)["error"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.BadRequest, pline("/llm-decide", "not json").status)
        val oneChoice = pline("/llm-decide", """{"question":"Which?","choices":["A",null]}""")
        assertEquals("choices must have at least 2 items", bodyOf(oneChoice)["error"]!!.jsonPrimitive.content)
        // No system LLM is stored in this database, so no provider can be chosen.
        val noLlm = pline("/llm-decide", """{"question":"Which?","choices":["A","B"]}""")
        assertEquals(HttpStatusCode.ServiceUnavailable, noLlm.status)
    }

    @Test
    fun `llm-decide asks the server LLM and answers one of the given choices`() = testApplication {
        val url = TestServer.freshDbUrl(db)
        TestServer.seedStandInLlm(db)
        application { module(dbUrl = url) }

        val res = pline("/llm-decide", """{"question":"Which queue gets the refund?","choices":["billing","support"]}""")
        assertEquals(HttpStatusCode.OK, res.status)
        val decided = bodyOf(res)
        assertTrue(decided["choice"]!!.jsonPrimitive.content in listOf("billing", "support"), decided.toString())
        assertTrue(decided["model"]!!.jsonPrimitive.content.isNotBlank())
    }

    @Test
    fun `a remote caller's bearer token counts only when the server's signature on it verifies`() {
        // This host's own non-loopback address makes the call a remote one.
        val host = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        assumeTrue(host != null, "no non-loopback address")
        val url = TestServer.freshDbUrl(db)
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "0.0.0.0") { module(dbUrl = url) }.start()
        try {
            fun decide(token: String) = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("http://${host!!.hostAddress}:$port/api/v2/pline/llm-decide"))
                    .header("Authorization", "Bearer $token").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("""{"question":"Which?","choices":["A","B"]}""")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()
            ).statusCode()
            // A token made elsewhere, signed with a key other than the server's: no caller.
            assertEquals(401, decide(JWT.create().withIssuer("soltemex").withSubject("1").sign(Algorithm.HMAC256("not-the-server-key"))))
        } finally {
            server.stop(0, 1000)
        }
    }
}
