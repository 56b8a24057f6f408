package io.soltemex.governor.tools

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.plugin.PluginRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.util.concurrent.TimeUnit

class ToolDefinition2(
    private val swissKnifeContext: SwissKnifeContext?,
    private val runner: HlwRunner2?,
    private val workflowStore: WorkflowStore?,
    private val basePath: String?,
    private val pluginRegistry: PluginRegistry?,
    private val knowledgeId: Long?,
    private val routine: RoutineRunner
) {
    private fun workflowDetail(input: JsonObject): ToolResult {
        val store = workflowStore
            ?: return ToolResult("Workflow store is disabled.", isError = true)

        val key = input["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required (ID or name)", isError = true)

        val record = store.findById(key)
            ?: store.findByName(key, knowledgeId)
            ?: return ToolResult("Workflow not found: $key", isError = true)

        val sb = StringBuilder()
        sb.appendLine("## Workflow: ${record.name}")
        sb.appendLine()

        if (!record.description.isNullOrBlank()) {
            sb.appendLine("**Description**: ${record.description}")
            sb.appendLine()
        }

        sb.appendLine("- **ID**: ${record.workflowId}")
        sb.appendLine("- **Created**: ${java.time.Instant.ofEpochMilli(record.createdAt)}")
        sb.appendLine("- **Updated**: ${java.time.Instant.ofEpochMilli(record.updatedAt)}")
        if (record.domain != null) sb.appendLine("- **Domain**: ${record.domain}")
        if (record.intent != null) sb.appendLine("- **Intent**: ${record.intent}")
        if (record.note != null) sb.appendLine("- **Note**: ${record.note}")
        sb.appendLine()

        // Parse nodes from workflow JSON
        try {
            val wfJson = Json.parseToJsonElement(record.workflowJson).jsonObject
            val nodes = wfJson["nodes"]?.jsonArray

            if (nodes != null && nodes.isNotEmpty()) {
                sb.appendLine("### Nodes (${nodes.size})")
                sb.appendLine()
                nodes.forEachIndexed { index, nodeEl ->
                    val node = nodeEl.jsonObject
                    val type = node["type"]?.jsonPrimitive?.contentOrNull ?: "?"
                    val id = node["id"]?.jsonPrimitive?.contentOrNull ?: ""
                    val desc = node["description"]?.jsonPrimitive?.contentOrNull ?: ""

                    val icon = when (type.uppercase()) {
                        "ACT" -> "⚡"
                        "OBSERVE" -> "👁"
                        "TRANSFORM" -> "🔄"
                        "DECIDE" -> "🔀"
                        "REPEAT" -> "🔁"
                        "SUBWORKFLOW" -> "📦"
                        else -> "▪"
                    }

                    sb.appendLine("${index + 1}. $icon **[$type]** $id")
                    if (desc.isNotBlank()) {
                        sb.appendLine("   $desc")
                    }
                }
            }

            // Show variables if present
            val vars = wfJson["variables"]?.jsonObject
            if (vars != null && vars.isNotEmpty()) {
                sb.appendLine()
                sb.appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_INPUT_VARS_HEADER"))
                vars.forEach { (k, v) ->
                    sb.appendLine("- `$k`: $v")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("(Node parse failed: ${e.message})")
        }

        val response = sb.toString()
        println("[WORKFLOW-DETAIL] ${record.name} (${record.workflowId})")
        return ToolResult(response)
    }

    private fun runGit(input: JsonObject): ToolResult {
        val subcommand = input["subcommand"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'subcommand' parameter required", isError = true)

        val workingDir = input["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."

        // Safety: block dangerous operations
        val dangerous = listOf("push --force", "push -f", "reset --hard", "clean -f")
        val lower = subcommand.lowercase()
        if (dangerous.any { lower.contains(it) }) {
            return ToolResult("BLOCKED: Dangerous git operation '$subcommand'. Requires explicit user confirmation.", isError = true)
        }

        val command = mutableListOf("git")
        command.addAll(subcommand.split(" "))

        val process = ProcessBuilder(command)
            .directory(File(resolvePath(workingDir)))
            .redirectErrorStream(true)
            .start()

        val completed = process.waitFor(30, TimeUnit.SECONDS)
        if (!completed) {
            process.destroyForcibly()
            return ToolResult("Git command timed out", isError = true)
        }

        val stdout = process.inputStream.bufferedReader().readText().take(60000)
        val exitCode = process.exitValue()
        return ToolResult("exit_code=$exitCode\n$stdout", isError = exitCode != 0)
    }

    private fun runPluginTool(toolName: String, input: JsonObject): ToolResult {
        val reg = pluginRegistry
            ?: return ToolResult("Plugin registry not available", isError = true)

        val (pluginName, actionName) = PluginToolParser.parse(toolName)
            ?: return ToolResult("Invalid plugin tool name: $toolName", isError = true)

        val plugin = reg.get(pluginName)
            ?: return ToolResult("Plugin not found: $pluginName", isError = true)

        val action = plugin.actions.firstOrNull { it.name == actionName }
            ?: return ToolResult("Action '$actionName' not found in plugin '$pluginName'", isError = true)

        // Build args map: action + all input params
        val args = mutableMapOf<String, String>("action" to actionName)
        input.forEach { (key, value) ->
            args[key] = when (value) {
                is JsonNull -> ""
                is JsonPrimitive -> value.contentOrNull ?: value.toString()
                else -> value.toString()
            }
        }

        val step = ExecutionStep.PluginStep(
            stepId = "tool-${System.currentTimeMillis()}",
            pluginName = pluginName,
            actionName = actionName,
            args = args
        )

        val ctx = ExecutionContext(
            executionId = "tool-exec-${System.currentTimeMillis()}",
            intentId = "tool-use",
            planId = "v3-tool"
        )

        return try {
            val result = runBlocking {
                plugin.executor.execute(step, ctx)
            }
            when (result) {
                is ExecutionResult.Success -> {
                    val sb = StringBuilder()
                    if (result.output.stdout != null) sb.appendLine(result.output.stdout)
                    result.output.json.forEach { (k, v) -> sb.appendLine("$k: $v") }
                    ToolResult(sb.toString().ifBlank { "Plugin action completed successfully." }.trim())
                }
                is ExecutionResult.Failure -> ToolResult("Plugin error: ${result.error}", isError = true)
                else -> ToolResult("Plugin returned unexpected result", isError = true)
            }
        } catch (e: Exception) {
            ToolResult("Plugin execution failed: ${e.message}", isError = true)
        }
    }

    private fun resolvePath(path: String): String {
        if (path.startsWith("/") || path.startsWith("~")) {
            val home = System.getProperty("user.home")
            return path.replace("~", home)
        }
        val base = swissKnifeContext?.workingDir?.toString() ?: System.getProperty("user.home")
        return "$base/$path"
    }

    companion object {
        private const val timeoutMillis = 300_000L  // 5 minutes
    }
}
