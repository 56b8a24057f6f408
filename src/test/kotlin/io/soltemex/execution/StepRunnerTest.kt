package io.soltemex.execution

import io.soltemex.blueprint.BlueprintRunner
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.execution.impl.swissknife.SwissKnifeExecutor
import io.soltemex.execution.impl.swissknife.SwissKnifeOp
import io.soltemex.runner.RetryPolicy
import io.soltemex.sandbox.SwissKnifeContextRegistry
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Blueprints run through BlueprintRunner → StepRunner → SwissKnifeExecutor in a sandbox folder. */
class StepRunnerTest {

    private val sandbox: Path = Files.createTempDirectory("soltemex-sk")
    private val key = "test-${sandbox.fileName}"
    private val runner = BlueprintRunner(SwissKnifeExecutor(), RetryPolicy(maxAttempts = 3, initialDelayMs = 1))

    init { SwissKnifeContextRegistry.register(key, SwissKnifeContext(workingDirectory = sandbox)) }

    private fun blueprint(steps: String) =
        """{"blueprintId":"bp","metadata":{"specKey":"s","compiledAt":"now","compiledBy":"test"},"steps":[$steps]}"""

    @Test
    fun `a blueprint makes a folder, writes a file and runs a command in the sandbox`() = runBlocking<Unit> {
        val result = runner.executeSource(blueprint("""
            {"id":"mk","type":"FILE_MKDIR","params":{"path":"out/reports"}},
            {"id":"wr","type":"FILE_WRITE","params":{"path":"out/reports/a.txt","content":"hello"}},
            {"id":"cat","type":"COMMAND","params":{"command":"cat out/reports/a.txt"}}
        """), swissKnifeContextKey = key)
        assertTrue(result.runnerResult.success, result.runnerResult.results.toString())
        assertEquals("hello", sandbox.resolve("out/reports/a.txt").readText())
        assertEquals("hello", result.context.getStepOutput("cat")?.stdout)
        assertEquals(0, result.context.getStepOutput("cat")?.exitCode)
    }

    @Test
    fun `a failed step stops the run and later steps never execute`() = runBlocking<Unit> {
        val report = runner.executeSource(blueprint("""
            {"id":"wr","type":"FILE_WRITE","params":{"path":"a.txt","content":""}},
            {"id":"mark","type":"COMMAND","params":{"command":"touch marker"}}
        """), swissKnifeContextKey = key).runnerResult
        assertFalse(report.success)
        assertEquals(2, report.totalSteps)
        val failure = assertIs<ExecutionResult.Failure>(report.results.single())
        assertEquals(ErrorCategory.CONTRACT_VIOLATION, failure.error.category)
        assertFalse(sandbox.resolve("marker").exists())
    }

    @Test
    fun `transient failures are retried up to the policy's attempts`() = runBlocking<Unit> {
        val report = runner.executeSource(blueprint("""
            {"id":"slow","type":"COMMAND","params":{"command":"echo try >> attempts.txt; sleep 5","timeout":"300"}}
        """), swissKnifeContextKey = key).runnerResult
        val failure = assertIs<ExecutionResult.Failure>(report.results.single())
        assertEquals("SHELL_TIMEOUT", failure.error.code)
        assertEquals(3, sandbox.resolve("attempts.txt").readLines().size)
    }

    @Test
    fun `a command printing more than a pipe buffer finishes with its whole output`() = runBlocking<Unit> {
        val result = runner.executeSource(blueprint("""
            {"id":"big","type":"COMMAND","params":{"command":"seq 1 100000","timeout":"5000"}}
        """), swissKnifeContextKey = key)
        assertTrue(result.runnerResult.success, result.runnerResult.results.toString())
        assertEquals(100000, result.context.getStepOutput("big")?.stdout?.trim()?.lines()?.last()?.toInt())
    }

    @Test
    fun `the sandbox blocks paths outside it and system writes`() = runBlocking<Unit> {
        val executor = SwissKnifeExecutor()
        val context = ExecutionContext.create("e", "p", "r").apply { putResource("swissKnifeContext", SwissKnifeContextRegistry.get(key)!!) }
        suspend fun run(op: SwissKnifeOp, vararg params: Pair<String, String>) =
            executor.execute(ExecutionStep.SwissKnifeStep("s", op, params.toMap()), context)

        val escape = assertIs<ExecutionResult.Failure>(run(SwissKnifeOp.SHELL, "command" to "cat /var/lib/secret"))
        assertEquals("SANDBOX_PATH_ESCAPE", escape.error.code)
        val system = assertIs<ExecutionResult.Failure>(run(SwissKnifeOp.FILE_WRITE, "path" to "/etc/motd", "content" to "x"))
        assertEquals("SANDBOX_RISK_BLOCKED", system.error.code)
        assertIs<ExecutionResult.Failure>(run(SwissKnifeOp.FILE_READ, "path" to "/var/log/syslog"))
    }
}
