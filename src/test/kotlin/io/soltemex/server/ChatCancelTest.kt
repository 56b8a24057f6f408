package io.soltemex.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * POST /api/v2/sessions/{id}/cancel during a chat turn, against the server on Netty (the test host
 * fails a cancelled call's client instead of ending its stream).
 */
class ChatCancelTest {

    @Test
    fun `a cancel during a turn stops it before its next step and the stream ends with done`() = runBlocking {
        val url = TestServer.freshDbUrl(DB)
        TestServer.seedStandInLlm(DB)
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") { module(dbUrl = url) }.start(wait = false)
        val client = HttpClient(CIO) { defaultRequest { url("http://127.0.0.1:$port") } }
        try {
            val api = Api(client)
            val cy = api.register("cy@example.com")
            val sid = api.session(cy.token)
            val turn = async { api.chat(cy.token, sid, "wait\ncall shell_run {\"command\":\"sleep 2\"}") }
            while (!api.post("/sessions/$sid/cancel", cy.token).data.jsonObject["cancelled"]!!.jsonPrimitive.boolean) delay(50)
            val sse = turn.await().text
            assertTrue("\"action\":\"CANCEL\"" in sse && sse.trimEnd().endsWith("event: done\ndata: {}"), sse)
            assertFalse("returned:" in sse, sse)
            val history = api.get("/sessions/$sid/history", cy.token).list("messages")
            assertTrue(history.none { it.jsonObject["role"]!!.jsonPrimitive.content == "GOVERNOR" }, history.toString())
        } finally {
            client.close()
            server.stop(500, 2_000)
        }
    }

    private companion object {
        const val DB = "i13_chat_cancel"
    }
}
