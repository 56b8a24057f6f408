package io.soltemex.server

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.refusal
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A session's sandbox through /api/v2/sessions/{id}: file upload, listing, reading, and the terminal WebSocket. */
class SandboxFilesTest {

    private val db = "soltemex_t_sandbox"

    private suspend fun ApplicationTestBuilder.newSession(token: String): String =
        dataOf(client.api(HttpMethod.Post, "/api/v2/sessions", token, "{}")).jsonObject["id"]!!.jsonPrimitive.content

    private suspend fun ApplicationTestBuilder.upload(token: String, session: String, name: String, dir: String, text: String): HttpResponse =
        client.submitFormWithBinaryData("/api/v2/sessions/$session/files/upload", formData {
            append("path", dir)
            append("file", text.toByteArray(), Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$name\"") })
        }) { bearerAuth(token) }

    @Test
    fun `a file uploaded to a session's sandbox is listed and read back, for its owner only`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        val (other, _) = signUp(client, "bob@example.com")
        val session = newSession(owner)
        val name = "notes-" + UUID.randomUUID().toString().take(8) + ".txt"

        // A directory part in the client's file name is dropped.
        val uploaded = upload(owner, session, "../../$name", "tmp", "first line\nsecond line\n")
        assertEquals(HttpStatusCode.OK, uploaded.status)
        assertEquals("tmp/$name", dataOf(uploaded).jsonObject["relativePath"]!!.jsonPrimitive.content)

        val files = dataOf(client.api(HttpMethod.Get, "/api/v2/sessions/$session/files?path=tmp", owner)).jsonObject["files"]!!.jsonArray
        assertTrue(files.any { it.jsonObject["name"]!!.jsonPrimitive.content == name }, files.toString())
        val read = dataOf(client.api(HttpMethod.Get, "/api/v2/sessions/$session/files/read?path=tmp/$name", owner)).jsonObject
        assertEquals("first line\nsecond line\n", read["content"]!!.jsonPrimitive.content)

        assertEquals("403 FORBIDDEN", refusal(client.api(HttpMethod.Get, "/api/v2/sessions/$session/files/read?path=tmp/$name", other)))
        assertEquals("403 FORBIDDEN", refusal(upload(other, session, name, "tmp", "x")))
    }

    @Test
    fun `paths that leave the sandbox, missing paths and empty uploads are refused`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        val session = newSession(owner)
        val base = "/api/v2/sessions/$session/files"

        assertEquals("403 PATH_ESCAPE", refusal(client.api(HttpMethod.Get, "$base/read?path=../../../../etc/passwd", owner)))
        assertEquals("403 PATH_ESCAPE", refusal(upload(owner, session, "evil.txt", "../../../../tmp", "x")))
        assertEquals("403 PATH_ESCAPE", refusal(client.api(HttpMethod.Get, "$base?path=../../../..", owner)))
        assertEquals("400 MISSING_PATH", refusal(client.api(HttpMethod.Get, "$base/read", owner)))
        assertEquals("404 FILE_NOT_FOUND", refusal(client.api(HttpMethod.Get, "$base/read?path=tmp/no-such-file.txt", owner)))
        assertEquals("400 INVALID_UPLOAD", refusal(upload(owner, session, "empty.txt", "tmp", "")))
    }

    @Test
    fun `the terminal WebSocket is closed for a token that does not verify or a session of another user`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        val (other, _) = signUp(client, "bob@example.com")
        val session = newSession(owner)
        val ws = createClient { install(WebSockets) }

        for (token in listOf("not-a-token", other)) {
            ws.webSocket("/api/v2/sessions/$session/terminal?token=$token") {
                assertEquals(CloseReason.Codes.VIOLATED_POLICY.code, closeReason.await()?.code)
            }
        }
    }

    @Test
    fun `a line the shell writes in two reads is replayed whole on reconnect`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        val session = newSession(owner)
        val ws = createClient { install(WebSockets) }
        val path = "/api/v2/sessions/$session/terminal?token=$owner"

        suspend fun DefaultClientWebSocketSession.output() =
            Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject["data"]!!.jsonPrimitive.content

        // The echoed command holds C""D; only the shell's output holds CD
        ws.webSocket(path) {
            send(Frame.Text("""{"type":"input","data":"printf AB; sleep 1; echo C\"\"D\n"}"""))
            var seen = ""
            while ("CD\r\n" !in seen) seen += output()
        }
        ws.webSocket(path) {
            val replay = output()
            assertTrue("ABCD" in replay, replay)
            send(Frame.Text("""{"type":"input","data":"exit\n"}"""))
        }
    }
}
