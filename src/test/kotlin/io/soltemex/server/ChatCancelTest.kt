package io.soltemex.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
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
        val started = File.createTempFile("chat-cancel", ".started").apply { delete() }
        try {
            val api = Api(client)
            val cy = api.register("cy@example.com")
            val sid = api.session(cy.token)
            val turn = async { api.chat(cy.token, sid, "wait\ncall shell_run {\"command\":\"touch ${started.path} && sleep 2\"}") }
            // Cancelled once the turn is under way (its tool is running), not before its stream has begun.
            withTimeout(30_000) { while (!started.exists()) delay(50) }
            while (!api.post("/sessions/$sid/cancel", cy.token).data.jsonObject["cancelled"]!!.jsonPrimitive.boolean) delay(50)
            val sse = turn.await().text
            assertTrue("\"action\":\"CANCEL\"" in sse && sse.trimEnd().endsWith("event: done\ndata: {}"), sse)
            assertFalse("returned:" in sse, sse)
            val history = api.get("/sessions/$sid/history", cy.token).list("messages")
            assertTrue(history.none { it.jsonObject["role"]!!.jsonPrimitive.content == "GOVERNOR" }, history.toString())
        } finally {
            started.delete()
            client.close()
            server.stop(500, 2_000)
        }
    }

    @Test
    fun `a turn cancelled while its tool runs is not taken up again by a later continue`() = runBlocking {
        val url = TestServer.freshDbUrl(DB_CONTINUE)
        TestServer.seedStandInLlm(DB_CONTINUE)
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") { module(dbUrl = url) }.start(wait = false)
        val client = HttpClient(CIO) { defaultRequest { url("http://127.0.0.1:$port") } }
        val started = File.createTempFile("chat-cancel", ".started").apply { delete() }
        try {
            val api = Api(client)
            val cy = api.register("cy@example.com")
            val sid = api.session(cy.token)
            val turn = async { api.chat(cy.token, sid, "wait\ncall shell_run {\"command\":\"touch ${started.path} && sleep 2\"}") }
            withTimeout(30_000) { while (!started.exists()) delay(50) }
            assertTrue(api.post("/sessions/$sid/cancel", cy.token).data.jsonObject["cancelled"]!!.jsonPrimitive.boolean)
            assertTrue("\"action\":\"CANCEL\"" in turn.await().text)
            val next = api.chat(cy.token, sid, "/continue").text
            assertFalse("returned:" in next, next)
        } finally {
            started.delete()
            client.close()
            server.stop(500, 2_000)
        }
    }

    @Test
    fun `a message sent during a turn without auto-continue is applied before that turn ends`() = runBlocking {
        val url = TestServer.freshDbUrl(DB_QUEUED)
        TestServer.seedStandInLlm(DB_QUEUED)
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") { module(dbUrl = url) }.start(wait = false)
        val client = HttpClient(CIO) { defaultRequest { url("http://127.0.0.1:$port") } }
        val started = File.createTempFile("chat-queued", ".started").apply { delete() }
        try {
            val api = Api(client)
            val cy = api.register("cy@example.com")
            val sid = api.session(cy.token)
            val turnBody = JsonObject(mapOf(
                "message" to JsonPrimitive("wait\ncall shell_run {\"command\":\"touch ${started.path} && sleep 2\"}"),
                "autoContinue" to JsonPrimitive(false)
            )).toString()
            val turn = async { api.post("/sessions/$sid/chat", cy.token, turnBody) }
            withTimeout(30_000) { while (!started.exists()) delay(50) }
            assertTrue("\"queued\":true" in api.chat(cy.token, sid, "also note this").text)
            val sse = turn.await().text
            assertTrue("You asked: also note this" in sse, sse)
        } finally {
            started.delete()
            client.close()
            server.stop(500, 2_000)
        }
    }

    private companion object {
        const val DB = "soltemex_t_chat_cancel"
        const val DB_CONTINUE = "soltemex_t_chat_cancel_continue"
        const val DB_QUEUED = "soltemex_t_chat_cancel_queued"
    }
}
