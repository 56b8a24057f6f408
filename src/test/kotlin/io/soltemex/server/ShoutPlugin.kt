package io.soltemex.server

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.Plugin
import io.soltemex.plugin.PluginAction
import io.soltemex.plugin.PluginKind
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

/**
 * A small ACTION plugin that the plugin registry loads from the test classpath
 * (META-INF/services/io.soltemex.plugin.Plugin): its `shout` action answers {"text": TEXT in capitals}.
 */
class ShoutPlugin : Plugin {
    override val name = "shout"
    override val kinds = setOf(PluginKind.ACTION)
    override val actions = listOf(PluginAction("shout", "the text in capitals"))

    override fun createExecutor(): Executor = object : Executor {
        override fun canHandle(step: ExecutionStep) = step is ExecutionStep.PluginStep

        override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
            val text = (step as ExecutionStep.PluginStep).params["text"].orEmpty()
            val now = Instant.now()
            return ExecutionResult.Success(
                StepOutput(step.stepId, buildJsonObject { put("text", text.uppercase()) }),
                ExecutionMeta.of(step.stepId, now, now)
            )
        }

        override suspend fun cancel(executionId: String, reason: CancelReason) = false
    }
}
