package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.execution.Executor
import io.soltemex.execution.impl.swissknife.SwissKnifeExecutor
import io.soltemex.governor.tools.ToolDefinitions
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.plugin.LoadedPlugin
import io.soltemex.plugin.Plugin
import io.soltemex.plugin.PluginKind
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The governor's tools through POST /api/v2/sessions/{id}/chat, with the LLM stand-in as the system
 * LLM (stored before the start, so it is also the server-wide LLM). A stand-in user text line
 * `call NAME {json}` makes the stand-in call that function; after the result it quotes it.
 */
class ChatToolsTest : ServerTest(DB, { TestServer.seedStandInLlm(DB) }) {

    private fun text(reply: JsonObject, field: String) = reply[field]!!.jsonPrimitive.content

    @Test
    fun `the governor offers the LLM its tools beside execute_task`() = serve {
        val ada = register("ada@example.com")
        val reply = chat(ada.token, session(ada.token), "hello").expect(HttpStatusCode.OK).finalChatResponse()
        assertEquals("You asked: hello (tools offered: ${ToolDefinitions.getAllTools().size + 1})", text(reply, "message"))
    }

    @Test
    fun `a tool call runs in the session's sandbox as a step and the final reply quotes its result`() = serve {
        val bob = register("bob@example.com")
        val sid = session(bob.token)
        val name = "note-${UUID.randomUUID()}.txt"
        val sse = chat(bob.token, sid, "write it\ncall file_write {\"path\":\"$name\",\"content\":\"hi\"}").expect(HttpStatusCode.OK)
        assertTrue("\"action\":\"EXECUTE\"" in sse.text && "TOOL_DONE" in sse.text, sse.text)
        val message = text(sse.finalChatResponse(), "message")
        assertTrue(message.startsWith("Function file_write returned:") && "Written 2 chars to $name" in message, message)
        assertEquals("hi", get("/sessions/$sid/files/read?path=$name", bob.token).expect(HttpStatusCode.OK).str("content"))
    }

    @Test
    fun `shell_run returns an output larger than the pipe buffer instead of timing out`() = serve {
        val gus = register("gus@example.com")
        val sid = session(gus.token)
        val message = text(chat(gus.token, sid, "call shell_run {\"command\":\"seq 1 30000\",\"timeout_ms\":5000}").finalChatResponse(), "message")
        assertTrue(message.startsWith("Function shell_run returned:") && "exit_code=0" in message, message.take(300))
    }

    @Test
    fun `the sandbox shell gets the database host but not the platform database user or password`() = serve {
        val ivy = register("ivy@example.com")
        val message = text(chat(ivy.token, session(ivy.token), "call shell_run {\"command\":\"echo user=[\$MYSQL_USER] pwd=[\$MYSQL_PWD]\"}").finalChatResponse(), "message")
        assertTrue("user=[] pwd=[]" in message, message)
    }

    @Test
    fun `db_query blocks a destructive statement behind a leading comment`() = serve {
        val kim = register("kim@example.com")
        val message = text(chat(kim.token, session(kim.token), "call db_query {\"sql\":\"/* tidy */ DROP TABLE no_such_table\"}").finalChatResponse(), "message")
        assertTrue("BLOCKED: Dangerous SQL" in message, message)
    }

    @Test
    fun `git_command keeps a quoted commit message as one argument`() = serve {
        val hal = register("hal@example.com")
        val sid = session(hal.token)
        chat(hal.token, sid, "call git_command {\"subcommand\":\"init\"}").expect(HttpStatusCode.OK)
        val commit = """call git_command {"subcommand":"-c user.name=Hal -c user.email=hal@example.com commit --allow-empty -m \"first commit\""}"""
        val message = text(chat(hal.token, sid, commit).finalChatResponse(), "message")
        assertTrue("exit_code=0" in message && "] first commit" in message, message)
    }

    @Test
    fun `execute_task then confirm_yes runs the draft's blueprint`() = serve {
        val dan = register("dan@example.com")
        val sid = session(dan.token)
        // The stand-in's draft is the draft prompt's sample: an llm_request on the file "..." and a json_schema
        // check of its reply. The reply echoes the file, so a file holding a review in that schema passes.
        chat(dan.token, sid, "call file_write {\"path\":\"...\",\"content\":\"{\\\"summary\\\":\\\"ok\\\",\\\"findings\\\":[]}\"}")
        val ask = chat(dan.token, sid, "call execute_task {\"task\":\"Compare red with blue, then pick one\"}").finalChatResponse()
        assertEquals("CONFIRM", text(ask, "action"))
        val done = chat(dan.token, sid, "confirm_yes").finalChatResponse()
        assertEquals("EXECUTE" to "true", text(done, "action") to text(done, "executionSuccess"), done.toString())
        val steps = done["executionSummary"]!!.jsonObject["steps"]!!.jsonArray.map { text(it.jsonObject, "type") }
        assertEquals(listOf("LLM_REQUEST", "JSON_SCHEMA"), steps)
    }

    @Test
    fun `an inlet message is answered through the server-wide LLM`() = serve {
        ServiceRegistry.pluginRegistry.register(LoadedPlugin(RelayPlugin()))
        val eve = register("eve@example.com")
        project(eve)
        val inletId = post("/inlets", eve.token, """{"channelType":"relay","channelConfig":"{}"}""")
            .expect(HttpStatusCode.Created).data.jsonObject["inletId"]!!.jsonPrimitive.long
        post("/inlet/relay/$inletId/callback", null, """{"from":"u-1","text":"hello bot"}""").expect(HttpStatusCode.OK)
        val reply = withTimeout(20_000) { RelayPlugin.replies.receive() }
        assertTrue(reply.startsWith("You asked: hello bot"), reply)
    }

    @Test
    fun `the session statistics show the turn's tokens and duration`() = serve {
        val fay = register("fay@example.com")
        val sid = session(fay.token)
        chat(fay.token, sid, "hello").expect(HttpStatusCode.OK)
        val stats = get("/sessions/$sid/statistics", fay.token).expect(HttpStatusCode.OK).data.jsonObject
        for (field in listOf("totalPromptTokens", "totalCompletionTokens", "totalDurationMs")) {
            assertTrue(stats[field]!!.jsonPrimitive.long > 0, stats.toString())
        }
    }

    private companion object {
        const val DB = "soltemex_t_chat_tools"
    }
}

/** A chat-platform plug-in for the inlet test: its webhook body {"from","text"} is one inbound message; replies are kept. */
class RelayPlugin : Plugin {
    override val name = "relay"
    override val kinds = setOf(PluginKind.INLET)
    override fun createExecutor(): Executor = SwissKnifeExecutor.INSTANCE

    override fun createInletListener(config: InletConfig, onEvent: suspend (InboundEvent, InletResponseSender) -> Unit) =
        object : InletListener {
            override var isRunning = false
            override val channelType = "relay"
            override suspend fun start() { isRunning = true }
            override suspend fun stop() { isRunning = false }
            override suspend fun handleWebhook(payload: JsonObject) {
                val from = payload["from"]!!.jsonPrimitive.content
                onEvent(InboundEvent("relay", from, from, payload["text"]!!.jsonPrimitive.content, from)) { to, text ->
                    println("[RELAY] reply to $to: $text")
                    replies.send(text)
                }
            }
        }

    companion object {
        val replies = Channel<String>(Channel.UNLIMITED)
    }
}
