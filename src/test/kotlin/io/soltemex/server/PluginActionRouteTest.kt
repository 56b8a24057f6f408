package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.LoadedPlugin
import io.soltemex.plugin.Plugin
import io.soltemex.plugin.PluginKind
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

/** The pline plugin action at the path the first commit registered, POST /api/v2/pline/plugin-action. */
class PluginActionRouteTest : ServerTest("i18_plugin_action") {

    /** An action plugin that answers with the action and params it was given. */
    private object Echo : Plugin {
        override val name = "i18-echo"
        override val kinds = setOf(PluginKind.ACTION)
        override fun createExecutor() = object : Executor {
            override fun canHandle(step: ExecutionStep) = step is ExecutionStep.PluginStep
            override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
                val params = (step as ExecutionStep.PluginStep).params
                return ExecutionResult.Success(StepOutput(step.stepId, buildJsonObject { params.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }),
                    ExecutionMeta(step.stepId, Instant.now(), Instant.now()))
            }
            override suspend fun cancel(executionId: String, reason: CancelReason) = false
        }
    }

    @Test
    fun `a plugin action runs at pline plugin-action`() = serve {
        ServiceRegistry.pluginRegistry.register(LoadedPlugin(Echo))
        val res = post("/pline/plugin-action", body = """{"pluginId":"i18-echo","action":"greet","params":{"who":"ada"}}""")
            .expect(HttpStatusCode.OK)
        val data = res.body["data"]!!.jsonObject
        assertEquals("greet", data["action"]!!.jsonPrimitive.content)
        assertEquals("ada", data["who"]!!.jsonPrimitive.content)
    }
}
