package io.soltemex.server

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.execution.Executor
import io.soltemex.execution.impl.swissknife.SwissKnifeExecutor
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.plugin.LoadedPlugin
import io.soltemex.plugin.Plugin
import io.soltemex.plugin.PluginKind
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.refusal
import io.soltemex.server.TestServer.signUp
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.test.Test
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Inlets through /api/v2: a user's inlets, their sender mappings, project inlets and the inbound callback. */
class InletApiTest {

    private val db = "soltemex_t_inlets"

    @Test
    fun `a user's inlet is created in their project and its sender mappings are kept by its owner`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        val (other, otherId) = signUp(client, "bob@example.com")
        val project = dataOf(client.api(HttpMethod.Post, "/api/v2/projects", owner, """{"name":"Ops"}"""))
            .jsonObject["projectId"]!!.jsonPrimitive.long

        val created = client.api(HttpMethod.Post, "/api/v2/inlets", owner,
            """{"channelType":"Telegram","channelConfig":"{\"chatId\":\"42\"}","isActive":false}""")
        assertEquals(HttpStatusCode.Created, created.status)
        val inlet = dataOf(created).jsonObject
        val inletId = inlet["inletId"]!!.jsonPrimitive.long
        assertEquals("telegram", inlet["channelType"]!!.jsonPrimitive.content)
        assertEquals(project, inlet["projectId"]!!.jsonPrimitive.long)
        val mine = dataOf(client.api(HttpMethod.Get, "/api/v2/inlets", owner)).jsonArray
        assertEquals(listOf(inletId), mine.map { it.jsonObject["inletId"]!!.jsonPrimitive.long })
        assertEquals(0, dataOf(client.api(HttpMethod.Get, "/api/v2/inlets", other)).jsonArray.size)

        val mapped = client.api(HttpMethod.Post, "/api/v2/inlets/$inletId/sender-mappings", owner, """{"senderId":"tg-777","targetUserId":$otherId}""")
        assertEquals(HttpStatusCode.Created, mapped.status)
        assertEquals("400 BAD_REQUEST", refusal(client.api(HttpMethod.Post, "/api/v2/inlets/$inletId/sender-mappings", owner, """{"senderId":""}""")))
        val mappings = dataOf(client.api(HttpMethod.Get, "/api/v2/inlets/$inletId/sender-mappings", owner)).jsonArray
        assertEquals("tg-777", mappings.single().jsonObject["senderId"]!!.jsonPrimitive.content)
        assertEquals(otherId, mappings.single().jsonObject["targetUserId"]!!.jsonPrimitive.long)

        assertEquals("403 FORBIDDEN", refusal(client.api(HttpMethod.Get, "/api/v2/inlets/$inletId/sender-mappings", other)))
        assertEquals("403 FORBIDDEN", refusal(client.api(HttpMethod.Post, "/api/v2/inlets/$inletId/sender-mappings", other, """{"senderId":"x"}""")))
        assertEquals("403 FORBIDDEN", refusal(client.api(HttpMethod.Delete, "/api/v2/inlets/$inletId/sender-mappings/tg-777", other)))
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Delete, "/api/v2/inlets/$inletId/sender-mappings/tg-777", owner).status)
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Delete, "/api/v2/inlets/$inletId/sender-mappings/tg-777", owner)))
    }

    @Test
    fun `project inlets are created by the project owner only`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        val (outsider, _) = signUp(client, "bob@example.com")
        val project = dataOf(client.api(HttpMethod.Post, "/api/v2/projects", owner, """{"name":"Ops"}"""))
            .jsonObject["projectId"]!!.jsonPrimitive.long
        val body = """{"channelType":"slack","channelConfig":"{}"}"""

        val created = client.api(HttpMethod.Post, "/api/v2/projects/$project/inlets", owner, body)
        assertEquals(HttpStatusCode.Created, created.status)
        val inletId = dataOf(created).jsonObject["inletId"]!!.jsonPrimitive.long
        val listed = dataOf(client.api(HttpMethod.Get, "/api/v2/projects/$project/inlets", owner)).jsonArray
        assertEquals(listOf(inletId), listed.map { it.jsonObject["inletId"]!!.jsonPrimitive.long })

        assertEquals(HttpStatusCode.Forbidden, client.api(HttpMethod.Post, "/api/v2/projects/$project/inlets", outsider, body).status)
    }

    @Test
    fun `inlet calls are refused without a project, for a bad id, or at a callback with no listener`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")

        assertEquals("400 NO_PROJECT",
            refusal(client.api(HttpMethod.Post, "/api/v2/inlets", owner, """{"channelType":"slack","channelConfig":"{}"}""")))
        assertEquals("400 BAD_REQUEST", refusal(client.api(HttpMethod.Get, "/api/v2/inlets/abc/sender-mappings", owner)))

        client.api(HttpMethod.Post, "/api/v2/projects", owner, """{"name":"Ops"}""")
        val inletId = dataOf(client.api(HttpMethod.Post, "/api/v2/inlets", owner, """{"channelType":"slack","channelConfig":"{}"}"""))
            .jsonObject["inletId"]!!.jsonPrimitive.long
        // No channel plug-in is loaded, so the inlet has no listener to take the inbound call.
        assertEquals(HttpStatusCode.NotFound, client.api(HttpMethod.Post, "/api/v2/inlet/slack/$inletId/callback", null, """{"text":"hi"}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.api(HttpMethod.Post, "/api/v2/inlet/slack/abc/callback", null, "{}").status)
    }

    @Test
    fun `a callback reaches the inlet's listener only when the listener verifies its raw body and headers`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (owner, _) = signUp(client, "ada@example.com")
        ServiceRegistry.pluginRegistry.register(LoadedPlugin(SignedPlugin()))
        client.api(HttpMethod.Post, "/api/v2/projects", owner, """{"name":"Ops"}""")
        val inletId = dataOf(client.api(HttpMethod.Post, "/api/v2/inlets", owner, """{"channelType":"signed","channelConfig":"{}"}"""))
            .jsonObject["inletId"]!!.jsonPrimitive.long
        val body = """{"text":"hi"}"""
        suspend fun callback(signature: String) = client.post("/api/v2/inlet/signed/$inletId/callback") {
            header("X-Signature", signature); setBody(body)
        }.status

        assertEquals(HttpStatusCode.Unauthorized, callback(SignedPlugin.sign("""{"text":"forged"}""")))
        assertEquals(HttpStatusCode.OK, callback(SignedPlugin.sign(body)))
        assertEquals("hi", withTimeout(10_000) { SignedPlugin.received.receive() }["text"]!!.jsonPrimitive.content)
        // The refused call was never handed to the listener.
        assertNull(SignedPlugin.received.tryReceive().getOrNull())
    }
}

/** A chat-platform plug-in whose webhook carries X-Signature, the SHA-256 of a shared word and the raw body; the bodies it takes are kept. */
class SignedPlugin : Plugin {
    override val name = "signed"
    override val kinds = setOf(PluginKind.INLET)
    override fun createExecutor(): Executor = SwissKnifeExecutor.INSTANCE

    override fun createInletListener(config: InletConfig, onEvent: suspend (InboundEvent, InletResponseSender) -> Unit) =
        object : InletListener {
            override var isRunning = false
            override val channelType = "signed"
            override suspend fun start() { isRunning = true }
            override suspend fun stop() { isRunning = false }
            override suspend fun verifyWebhook(rawBody: ByteArray, headers: Map<String, List<String>>) =
                headers["x-signature"]?.singleOrNull() == sign(rawBody.decodeToString())
            override suspend fun handleWebhook(payload: JsonObject) { received.send(payload) }
        }

    companion object {
        val received = Channel<JsonObject>(Channel.UNLIMITED)
        fun sign(body: String): String =
            MessageDigest.getInstance("SHA-256").digest("shared:$body".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
