package io.soltemex.execution

import io.ktor.server.engine.ApplicationEngine
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProviderException
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.ToolDefinition
import io.soltemex.execution.impl.ToolUseBlock
import io.soltemex.governor.LlmMessage
import io.soltemex.stubs.startLlmStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GeminiProviderTest {

    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: ApplicationEngine
        val baseUrl get() = "http://127.0.0.1:$port/v1beta"

        @JvmStatic @BeforeAll
        fun start() { server = startLlmStandIn(port).start(wait = false) }

        @JvmStatic @AfterAll
        fun stop() { server.stop(100, 1000) }
    }

    private val provider = GeminiProvider(apiKey = "test-key", baseUrl = baseUrl, timeoutMs = 10_000)
    private val weather = ToolDefinition(
        "get_weather", "Current weather of a city",
        Json.parseToJsonElement("""{"type":"object","properties":{"city":{"type":"string"}},"required":["city"]}""").jsonObject
    )

    /**
     * The model is blank and maxTokens is 0 in every request; an empty tool list becomes null
     * rather than an empty list.
     */
    private fun request(prompt: String, vararg tools: ToolDefinition, messages: List<LlmMessage>? = null, cacheable: String? = null) =
        LlmRequest(
            action = LlmAction.COMPLETE, prompt = prompt, model = "", maxTokens = 0,
            systemPrompt = "Be brief.", systemPromptCacheable = cacheable,
            tools = tools.toList().ifEmpty { null }, messages = messages
        )

    @Test
    fun `a prompt is answered with text, finish reason and usage`() = runBlocking<Unit> {
        val response = provider.call(request("Hello there"))
        assertEquals("You asked: Hello there (tools offered: 0)", response.content)
        assertEquals("stop", response.finishReason)
        assertTrue(response.usage.promptTokens > 0 && response.usage.completionTokens > 0)
        assertTrue(!response.hasToolUse())
    }

    @Test
    fun `a function call is returned as a tool use and its result goes back as a function response`() = runBlocking<Unit> {
        val first = provider.call(request("call get_weather {\"city\":\"Seoul\"}", weather))
        val use = first.toolUseBlocks.single()
        // The expected tool-use id equals the function name, and the TOOL_RESULT message below
        // refers back to the call by that id.
        assertEquals(ToolUseBlock("get_weather", "get_weather", Json.parseToJsonElement("""{"city":"Seoul"}""").jsonObject), use)

        // The SYSTEM entry in the history is expected to be ignored. The ASSISTANT entry carries
        // the earlier tool-use blocks with empty text, and the tool output follows as TOOL_RESULT.
        val history = listOf(
            LlmMessage(LlmMessage.Role.SYSTEM, "ignored here"),
            LlmMessage(LlmMessage.Role.USER, "call get_weather {\"city\":\"Seoul\"}"),
            LlmMessage(LlmMessage.Role.ASSISTANT, "", toolUseBlocks = first.toolUseBlocks),
            LlmMessage(LlmMessage.Role.TOOL_RESULT, """{"temp":21}""", toolCallId = use.id)
        )
        val answer = provider.call(request("", weather, messages = history))
        // A JSON tool output is sent back as a function response whose content is the parsed
        // object, under the function's name.
        assertEquals("""Function get_weather returned: {"name":"get_weather","content":{"temp":21}}""", answer.content)

        // A tool output that is not JSON, such as "sunny", is expected to be wrapped as
        // {"result":"sunny"}.
        val plain = history.dropLast(1) + LlmMessage(LlmMessage.Role.TOOL_RESULT, "sunny", toolCallId = use.id)
        assertTrue(provider.call(request("", weather, messages = plain)).content.endsWith("""{"result":"sunny"}}"""))
    }

    @Test
    fun `a long cacheable system prompt is sent once as cached content with its tools`() = runBlocking<Unit> {
        // The 20-character phrase repeated 300 times gives 6000 characters, which the test expects
        // to be sent as cached content together with the tools.
        val cacheable = "Rules of the house. ".repeat(300)
        val response = provider.call(request("call get_weather {\"city\":\"Busan\"}", weather, cacheable = cacheable))
        // The tool call still works when the tools travel with the cached content.
        assertEquals("get_weather", response.toolUseBlocks.single().name)
        // The cached text is not counted again in the prompt.
        assertTrue(response.usage.promptTokens < 50, "prompt tokens ${response.usage.promptTokens}")
    }

    @Test
    fun `a missing key or an unknown endpoint fails with a categorised error, and models are listed`() = runBlocking<Unit> {
        // An empty API key fails with API_KEY_MISSING.
        val noKey = assertFailsWith<LlmProviderException> { GeminiProvider(apiKey = "", baseUrl = baseUrl).call(request("x")) }
        assertEquals("API_KEY_MISSING", noKey.code)
        val wrong = assertFailsWith<LlmProviderException> {
            GeminiProvider(apiKey = "k", baseUrl = "http://127.0.0.1:$port/v9").call(request("x"))
        }
        assertEquals("MODEL_NOT_FOUND", wrong.code)
        assertEquals(listOf("gemini-2.5-flash", "gemini-3.1-flash-lite", "gemini-embedding-001"), provider.listModels().map { it.id })
    }
}
