package io.soltemex.governor.tools

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.KnowledgeSelector
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.knowledge.KnowledgeService
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class ToolDefinition2(
    private val swissKnifeContext: SwissKnifeContext?,
    private val knowledge: KnowledgeService?,
    private val runner: HlwRunner2? = null,
    private val workflowStore: WorkflowStore? = null,
    private val jdbcUrl: String? = null,
    private val apiKey: String? = null,
    private val basePath: String? = null,
    private val pluginRegistry: PluginRegistry? = null,
    private val knowledgeStore: KnowledgeSelector? = null,
    private val knowledgeId: Long? = null,
    private val platformStore: PlatformStore? = null,
    private val routine: RoutineRunner = RoutineRunner(),
    private val contentCallback: ((String) -> Unit)? = null,
    private val llmProvider: LlmProvider? = null,
) {

    companion object {
        private const val maxContentLength = 60_000
        private const val defaultTimeoutMs = 30_000L
        private const val maxTimeoutMs = 300_000L

        // ── DACS Risk Guard: Dangerous shell patterns ──
        private val dangerousShellCommands = listOf(
            "rm -rf /", "rm -rf ~", "rm -rf /*",
            "mkfs", "dd if=", "> /dev/sd",
            ":(){ :|:& };:", "chmod -R 777 /",
            "chown -R"
        )

        // ── DACS Risk Guard: Dangerous SQL patterns ──
        private val dangerousSqlPrefixes = listOf(
            "drop table", "drop database", "truncate",
            "delete from"
        )
    }

    // =========================================================================
    // Tool Execution
    // =========================================================================

    suspend fun executeTool(name: String, args: JsonObject): ToolResult {
        // ── DACS: Tool Risk Assessment ──
        val toolRisk = io.soltemex.dacs.RiskAssessor.assess(name, args)
        if (toolRisk != io.soltemex.dacs.RiskLevel.INFO) {
            // Only tools above INFO level are logged
            println("[TOOL-DACS] $toolRisk | $name | ${io.soltemex.dacs.RiskAssessor.levelDescription(toolRisk)}")
        }

        return try {
            when (name) {
            // Group 1: File Operations
            "file_read"         -> readFile(args)
            "file_write"        -> writeFile(args)
            "file_edit"         -> editFile(args)
            "file_find"         -> globFiles(args)

            // Group 2: Search
            "content_search"    -> runGrep(args)
            "knowledge_search"   -> searchKnowledge(args)
            "knowledge_vector_search" -> ragSearch(args)
            "knowledge_read"     -> readKnowledgeDocuments(args)
            "knowledge_browse"   -> browseKnowledge(args)
            "knowledge_list"     -> listKnowledge(args)
            "workflow_search"  -> searchWorkflows(args)
            "hlw_list"     -> listWorkflows(args)
            "workflow_detail"  -> workflowDetail(args)

            // Group 3: Code Execution
            "shell_run"         -> runShell(args)
            "git_command"       -> runGit(args)

            // Group 4: Code Creation & Batch
            "code_write"    -> writeFromFilesText(args)
            "file_write_batch" -> writeBatch(args)
            "scan"       -> scanPath(args)
            "hlw_run"   -> executeWorkflow(args)

            // Group 5: Web Access (Network Hand)
            "web_search"        -> webSearch(args)
            "http_request"      -> httpRequest(args)

            // Group 6: Database Server Access
            "db_query"          -> executeSql(args)
            "db_schema"         -> executeSchemaRequest(args)

            else -> {
                if (name.startsWith("plugin_")) {
                    runPluginTool(name, args)
                } else {
                    ToolResult("Unknown tool: $name", isError = true)
                }
            }
            }
        } catch (e: Exception) {
            // CAUSE TRACKING: uncaught exception in tool execution
            println("[TOOL] UNCAUGHT ERROR in tool '$name': ${e::class.simpleName}: ${e.message}")
            e.printStackTrace()
            ToolResult("Tool execution error: ${e.message}", isError = true)
        }
    }

    /**
     * Check for dangerous patterns - returns warning message or null
     */
    fun findDangerousPattern(name: String, args: JsonObject): String? {
        // Check git commands
        if (name == "git_command") {
            val subcommand = args["subcommand"]?.jsonPrimitive?.contentOrNull ?: return null
            val lower = subcommand.lowercase()
            val dangerousPatterns = listOf("push --force", "reset --hard", "clean -fd")

            for (pattern in dangerousPatterns) {
                if (lower.contains(pattern)) {
                    return "Dangerous Git command detected: $pattern"
                }
            }
        }

        // Check shell commands
        if (name == "shell_run") {
            val cmd = args["command"]?.jsonPrimitive?.contentOrNull ?: return null
            val lower = cmd.lowercase()
            for (pattern in dangerousShellCommands) {
                // Patterns may hold uppercase flags such as "-R"
                if (lower.contains(pattern.lowercase())) {
                    return "Dangerous shell command detected: $pattern"
                }
            }
        }

        // Check dangerous SQL
        if (name == "db_query") {
            val sql = args["sql"]?.jsonPrimitive?.contentOrNull ?: return null
            val lower = sql.lowercase().trim()
            for (pattern in dangerousSqlPrefixes) {
                if (lower.startsWith(pattern)) {
                    return "Dangerous SQL detected: $pattern"
                }
            }
        }

        return null
    }

    // =========================================================================
    // Group 3: Code Execution
    // =========================================================================

    private fun runShell(args: JsonObject): ToolResult {
        val command = args["command"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'command' parameter required", isError = true)
        val workingDir = args["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString()
            ?: io.soltemex.util.PlatformEnv.tmpDir
        val timeoutMs = (args["timeout_ms"]?.jsonPrimitive?.longOrNull ?: defaultTimeoutMs)
            .coerceAtMost(maxTimeoutMs)

        val processBuilder = ProcessBuilder(io.soltemex.util.PlatformEnv.shell, "-c", command)
            .directory(File(workingDir))
            .redirectErrorStream(true)

        swissKnifeContext?.env?.let { env ->
            processBuilder.environment().putAll(env)
        }

        val process = processBuilder.start()
        val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)

        if (!completed) {
            process.destroyForcibly()
            return ToolResult(
                "Command timed out after ${timeoutMs}ms",
                isError = true
            )
        }

        val output = process.inputStream.bufferedReader().readText().take(maxContentLength)
        val exitCode = process.exitValue()
        swissKnifeContext?.lastExitCode = exitCode

        return if (exitCode == 0) {
            ToolResult("exit_code=0\n$output")
        } else {
            ToolResult("exit_code=$exitCode\n$output", isError = true)
        }
    }

    // =========================================================================
    // Group 1: File Operations
    // =========================================================================

    private fun readFile(args: JsonObject): ToolResult {
        val path = args["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", isError = true)
        val file = File(resolvePath(path))
        if (!file.exists()) return ToolResult("File not found: $path", isError = true)
        if (!file.isFile) return ToolResult("Not a file: $path", isError = true)

        val offset = args["offset"]?.jsonPrimitive?.intOrNull ?: 0
        val limit = args["limit"]?.jsonPrimitive?.intOrNull ?: 2000

        val lines = file.readLines()
        val selected = lines.drop(offset).take(limit)
        val numbered = selected.mapIndexed { i, line ->
            "${"%4d".format(offset + i + 1)}\u2502 $line"
        }

        return ToolResult(
            "File: $path (${lines.size} lines total, showing ${offset + 1}-${offset + selected.size})\n${numbered.joinToString("\n")}"
        )
    }

}
