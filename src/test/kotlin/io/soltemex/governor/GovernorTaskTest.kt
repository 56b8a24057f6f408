/*
 * Runs a two-turn chat through ConversationalGovernor with a scripted LLM provider. The first turn
 * turns the user's request into a task that waits for confirmation. The "yes" turn drafts a
 * blueprint from the provider's reply and runs it, and its file steps land in a temp sandbox.
 * Before the chat starts, the sandbox context must be attached to the session and registered under
 * the session id; it is unregistered once the test ends.
 */
package io.soltemex.governor

import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.execution.impl.ToolUseBlock
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.sandbox.SwissKnifeContextRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A chat task that the user confirms runs its blueprint in the session's sandbox. */
class GovernorTaskTest {

    /** Answers the converse call (the one offering tools) with execute_task, and the draft call with [blueprint]. */
    private class ScriptedProvider(private val blueprint: String) : LlmProvider {
        /**
         * A request that carries tools is the converse call and gets only an execute_task tool use
         * with empty text; any request without tools gets the blueprint reply.
         */
        override suspend fun call(request: LlmRequest): LlmResponse =
            if (!request.tools.isNullOrEmpty()) LlmResponse("", toolUseBlocks = listOf(
                ToolUseBlock("t1", "execute_task", buildJsonObject { put("task", "create the out folder then write out/hello.txt") })
            ))
            else LlmResponse(blueprint)

        /**
         * Fixed model name and token limit; cancel always reports that nothing was cancelled.
         */
        override val defaultModel = "scripted"
        override val defaultMaxTokens = 1024
        override suspend fun cancel(executionId: String) = false
    }

    @Test
    fun `a confirmed blueprint task runs in the session sandbox and reports each step`() = runBlocking<Unit> {
        val sandbox = Files.createTempDirectory("soltemex-task")
        val governor = ConversationalGovernor()
        val session = governor.newSession()
        val context = SwissKnifeContext(workingDirectory = sandbox)
        session.swissKnife.attach(context)
        SwissKnifeContextRegistry.register(session.sessionId, context)
        // The reply puts prose before the JSON, so drafting must find the blueprint inside
        // surrounding text; the steps use paths relative to the sandbox.
        val provider = ScriptedProvider("""Here:
            {"intentSummary":"write hello","jsonBlueprint":{"name":"hello","steps":[
              {"id":"mk","type":"FILE_MKDIR","params":{"path":"out"}},
              {"id":"wr","type":"FILE_WRITE","params":{"path":"out/hello.txt","content":"hi"}}]}}""")

        // The first turn only asks for confirmation, and nothing has run yet.
        val ask = governor.chat(session.sessionId, "please write hello", llmProvider = provider)
        assertEquals(ActionType.CONFIRM, ask.action)
        assertNull(ask.executionResult)

        // Confirming with "yes" in the same session runs the blueprint that was drafted.
        val done = governor.chat(session.sessionId, "yes", llmProvider = provider)
        assertEquals(ActionType.EXECUTE, done.action)
        val result = assertNotNull(done.executionResult)
        assertTrue(result.success, result.runnerResult.results.toString())
        assertNull(done.error)
        assertEquals("hi", sandbox.resolve("out/hello.txt").readText())
        // the chat stream's summary pairs the blueprint's steps with the runner's results by position
        assertEquals(listOf("mk", "wr"), assertNotNull(done.blueprint).steps.map { it.id })
        // Every step result must be a success, not just the overall flag.
        assertTrue(result.runnerResult.results.all { it is ExecutionResult.Success })
        // The mkdir step's output is kept under its step id with exit code 0.
        assertEquals(0, result.context.getStepOutput("mk")?.exitCode)
        // Removing the session's entry keeps the shared registry from holding this test's sandbox
        // after it ends.
        SwissKnifeContextRegistry.unregister(session.sessionId)
    }
}
