/*
 * Turns a tool name and a JSON argument object into a ToolResult that holds output text and an
 * error flag. The tools cover file reads and writes, text and knowledge search, shell and git
 * commands, batch code writing, folder and project scans, web and HTTP access, database queries
 * and schema dumps, workflow runs and plugin actions. executeTool logs a risk rating, picks the
 * handler by exact name and turns any escaping Exception into an error result; callers can run
 * findDangerousPattern first as a separate check. Most handlers anchor relative paths through
 * resolvePath at the SwissKnifeContext working directory or the user's home, and writes and edits
 * also pass resolveWithinBase so that a non-blank basePath confines them. Each optional dependency
 * is checked where it is used, so a missing store, runner, registry or database URL gives an error
 * result only for the tools that need it.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.KnowledgeSelector
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner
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
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.routine.RoutineContext
import io.soltemex.hlw.store.RoutineResultFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import io.soltemex.governor.CodeGenHelpers
import io.soltemex.governor.CodeGenHelpers.SourceFile
import io.soltemex.governor.ProjectFramework
import java.nio.file.FileSystems
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.NativeSearchResult
import io.soltemex.execution.impl.OpenAIProvider
import java.net.URLEncoder
import java.sql.Connection
import java.sql.DriverManager
import io.soltemex.governor.GovernorPrompt
import io.soltemex.hlw.parser.HlwParser
import kotlinx.serialization.json.JsonElement
import io.soltemex.knowledge.KnowledgeDocument
import java.time.Instant
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import kotlinx.serialization.json.JsonNull

/**
 * 시스템 스캔 도구
 *
 * - project_schema: Entity/Repository/Service/Controller 구조 + 빌드설정 스캔
 *
 * Tool handlers that report problems as a ToolResult instead of throwing. A null optional
 * dependency makes its tools return an error result.
 * Each tool checks its own store for null and returns an error result instead of throwing.
 */
class ToolExecutor(
    private val swissKnifeContext: SwissKnifeContext?,
    private val knowledge: KnowledgeService?,
    private val runner: HlwRunner? = null,
    private val workflowStore: WorkflowStore? = null,
    private val jdbcUrl: String? = null,
    private val dbUser: String? = null,
    private val dbPassword: String? = null,
    private val basePath: String? = null,
    private val pluginRegistry: PluginRegistry? = null,
    private val knowledgeStore: KnowledgeSelector? = null,
    private val knowledgeId: Long? = null,
    private val platformStore: PlatformStore? = null,
    private val routine: RoutineRunner = RoutineRunner(),
    private val contentCallback: ((String) -> Unit)? = null,
    private val llmProvider: LlmProvider? = null,
) {

    /**
     * Limits shared by the handlers. The timeout pair applies only to shell_run. The SQL prefix
     * list is used by findDangerousPattern, which only warns, and by executeSql, which refuses the
     * statement.
     */
    companion object {
        /**
         * Cap in characters on shell output and on the knowledge text returned by knowledge_read;
         * the other handlers cut their output with their own literal 60000.
         */
        private const val maxContentLength = 60_000
        /**
         * Default for shell_run's timeout_ms when the argument is absent or is not a number.
         */
        private const val defaultTimeoutMs = 30_000L
        /**
         * Upper bound applied with coerceAtMost, so a request of 600000 runs with 300000. Smaller
         * values pass unchanged, including zero and negative ones; with those, waitFor returns at
         * once, and a command still running is killed and reported as timed out.
         */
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
        /** Comments before a statement's first word, which the prefix checks skip */
        private val leadingSqlComments = Regex("""^(\s*(/\*.*?\*/|--[^\n]*|#[^\n]*))*""", RegexOption.DOT_MATCHES_ALL)
        private lateinit var categoryLevels: List<String>
        /** Files to include when scanning project files */
        private fun isTrackedFile(file: File): Boolean {
            if (!file.isFile) return false
            val path = file.absolutePath
            if ("/build/" in path || "/intermediates/" in path || "/generated/" in path || "/.gradle/" in path) return false
            val name = file.name
            return name.endsWith(".kt") || name.endsWith(".java") || name.endsWith(".xml")
        }

        /**
         * Builds a predicate for walkTopDown searches that accepts only directories whose own name
         * equals name exactly, case included. An argument such as "app/src" can never match,
         * because a single file name holds no separator.
         */
        private fun findByName(name: String): (File) -> Boolean = { it.isDirectory && it.name == name }
        private const val defaultTimeoutMillis = 30000L
        /** Timeout for delegated HLW execution (5 minutes). */
        private const val timeoutMillis = 5 * 60 * 1000L

        /** general_scan에서 건너뛰는 폴더 (빌드 산출물·의존성·VCS) */
        private val SKIP_DIRS = setOf(".git", ".gradle", ".idea", "node_modules", "build", "target", "dist", "out", ".next", "__pycache__", ".venv", "venv")
    }

    // =========================================================================
    // Tool Execution
    // =========================================================================

    suspend fun executeTool(name: String, args: JsonObject): ToolResult {
        // ── DACS: Tool Risk Assessment ──
        val toolRisk = io.soltemex.dacs.RiskAssessor.assess(name, args)
        // The assessed level only decides whether a line is printed. No level stops the call; the
        // handlers do their own refusing (executeSql and runGit reject their dangerous inputs).
        if (toolRisk != io.soltemex.dacs.RiskLevel.INFO) {
            // Only tools above INFO level are logged
            println("[TOOL-DACS] $toolRisk | $name | ${io.soltemex.dacs.RiskAssessor.describe(toolRisk)}")
        }

        // An Exception thrown by any handler ends up here as an error ToolResult with the
        // exception message, for example a JSON argument that fails jsonPrimitive or a process
        // that cannot start. Callers therefore get a result rather than such an exception.
        return try {
            // Tool names are matched exactly and with case, so "File_Read" falls through to the
            // unknown-tool branch.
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
                // A name with the plugin_ prefix is passed on whole. runPluginTool splits it into
                // plugin and action and reports its own errors, so an unknown plugin gets a plugin
                // error instead of "Unknown tool".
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
            // When the exception has no message, the text reads "Tool execution error: null".
            ToolResult("Tool execution error: ${e.message}", isError = true)
        }
    }

    /**
     * Check for dangerous patterns - returns warning message or null
     */
    fun findDangerousPattern(name: String, args: JsonObject): String? {
        // Check git commands
        if (name == "git_command") {
            // Only git_command, shell_run and db_query get a warning; any other name falls through
            // to null. A missing or JSON-null argument also returns null at once: no warning is
            // produced, and the handler later reports the missing parameter itself.
            val subcommand = args["subcommand"]?.jsonPrimitive?.contentOrNull ?: return null
            val lower = subcommand.lowercase()
            // Matching is by substring of the lowercased subcommand, so "push --force-with-lease"
            // is reported through "push --force". runGit refuses a wider set ("push -f", "clean
            // -f" and a regex for force flags placed later), so a command can pass this check and
            // still be blocked when it runs.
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
            // Each pattern is searched anywhere in the lowercased command. "rm -rf /tmp/cache" is
            // reported because it contains "rm -rf /", and "sudo mkfs.ext4 disk" is reported
            // through "mkfs". The first hit in list order decides the message.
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
            val lower = sql.replace(leadingSqlComments, "").lowercase().trim()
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
        // Handler for shell_run. The command runs through the platform shell with -c, with stdout
        // and stderr merged. The result text starts with an exit_code line, followed by at most
        // maxContentLength characters of output.
        val command = args["command"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'command' parameter required", isError = true)
        // The working directory is taken in this order: the working_dir argument, then the
        // context's working directory, then the platform temp directory. The argument goes to File
        // as given, without resolvePath, so a relative value is taken from the JVM's current
        // directory, not from the context's.
        val workingDir = args["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString()
            ?: io.soltemex.util.PlatformEnv.tempDir
        val timeoutMs = (args["timeout_ms"]?.jsonPrimitive?.longOrNull ?: defaultTimeoutMs)
            .coerceAtMost(maxTimeoutMs)

        // The whole string is handed to the shell with -c, so pipes, redirects and globbing inside
        // the command work as typed.
        val processBuilder = ProcessBuilder(io.soltemex.util.PlatformEnv.shellExecutable, "-c", command)
            .directory(File(workingDir))
            .redirectErrorStream(true)

        // Context variables are laid over the inherited environment and replace any key that is
        // already set.
        swissKnifeContext?.env?.let { env ->
            processBuilder.environment().putAll(env)
        }

        val process = processBuilder.start()
        // The reader must start before waitFor. Started afterwards, a command that writes more
        // than the pipe buffer would stall until the timeout and be reported as timed out.
        val outputTask = readOutputAsync(process)
        val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)

        if (!completed) {
            // After a timeout, any partial output is dropped and only the timeout message is
            // returned.
            process.destroyForcibly()
            return ToolResult(
                "Command timed out after ${timeoutMs}ms",
                isError = true
            )
        }

        // get blocks until the output stream reaches its end, which follows the exit that waitFor
        // has just confirmed. The text is then cut to its first 60,000 characters.
        val output = outputTask.get().take(maxContentLength)
        val exitCode = process.exitValue()
        // The exit code is stored on the shared context, where other code holding the same
        // SwissKnifeContext can read it. It is not updated when the command times out.
        swissKnifeContext?.lastExitCode = exitCode

        // A non-zero exit still returns the full output and only sets the error flag, e.g.
        // "exit_code=2" followed by the command's messages.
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
        // Handler for file_read. The path goes through resolvePath, so "notes.txt" is read from
        // the context working directory.
        val path = args["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", isError = true)
        val file = File(resolvePath(path))
        if (!file.exists()) return ToolResult("File not found: $path", isError = true)
        if (!file.isFile) return ToolResult("Not a file: $path", isError = true)

        // offset is the number of lines to skip and limit the number of lines to show, with
        // defaults 0 and 2000. A negative offset makes drop throw, and executeTool turns that into
        // an error result.
        val offset = args["offset"]?.jsonPrimitive?.intOrNull ?: 0
        val limit = args["limit"]?.jsonPrimitive?.intOrNull ?: 2000

        // The whole file is read into memory before slicing, whatever the limit.
        val lines = file.readLines()
        val selected = lines.drop(offset).take(limit)
        // Labels are 1-based file line numbers padded to four places, so with offset 10 the first
        // line shown is labelled "  11". Numbers above 9999 simply widen the column.
        val numbered = selected.mapIndexed { i, line ->
            "${"%4d".format(offset + i + 1)}\u2502 $line"
        }

        return ToolResult(
            "File: $path (${lines.size} lines total, showing ${offset + 1}-${offset + selected.size})\n${numbered.joinToString("\n")}"
        )
    }

    private fun writeFile(input: JsonObject): ToolResult {
        // Handler for file_write. It overwrites or creates the whole file after the basePath check
        // and creates any missing parent directories first.
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", isError = true)
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'content' parameter required", isError = true)

        // resolveWithinBase reports an escape from the base through IllegalArgumentException. That
        // becomes an ERROR result before anything is created on disk.
        val file = try {
            resolveWithinBase(path)
        } catch (e: IllegalArgumentException) {
            return ToolResult("ERROR: ${e.message}", isError = true)
        }
        // The result of mkdirs is ignored. If the directories cannot be created, writeText throws
        // and executeTool reports the error.
        file.parentFile?.mkdirs()
        file.writeText(content)
        // content.length counts UTF-16 chars, while file.length counts the bytes written with
        // Kotlin's default UTF-8. "é" therefore reports 1 char and 2 bytes.
        return ToolResult("Written ${content.length} chars to $path (${file.length()} bytes)", isError = false)
    }

    /** 경로를 해석하고, basePath가 지정된 경우 그 안에 머무르는지 확인 */
    private fun resolveWithinBase(path: String): File {
        // The path is resolved as for reads, so a relative path is anchored at the working
        // directory, not at basePath.
        val file = File(resolvePath(path))
        // A null or blank basePath turns the check off, and the resolved file is returned
        // unchecked.
        val base = basePath?.takeIf { it.isNotBlank() } ?: return file
        // Canonical forms remove ".." steps and follow symbolic links. With basePath "/work" and
        // working directory "/work/app", the argument "../../tmp/x" resolves to "/tmp/x" and is
        // refused.
        val baseDir = File(base).canonicalFile
        val target = file.canonicalFile
        // Path.startsWith compares whole name elements, so "/work-other/a" does not count as
        // inside "/work". The base directory itself is accepted.
        if (target != baseDir && !target.toPath().startsWith(baseDir.toPath())) {
            throw IllegalArgumentException("Path is outside the base directory: $path")
        }
        return file
    }

    /**
     * 배치 파일 쓰기 — files JSON 파싱 후 일괄 작성.
     *
     * files 파라미터: JSON 배열 문자열, 각 항목은 {"path":"...", "content":"..."}
     * 에러 시 3단계 JSON 복구 + 수동 추출 fallback.
     */
    private fun writeBatch(input: JsonObject): ToolResult {
        // Handler for file_write_batch. The files argument is tried in this order: a real JSON
        // array of objects written directly, then its text parsed as JSON, then that text repaired
        // and parsed again, then path and content pulled out with regexes. The first strategy that
        // yields entries decides the method label writeFiles logs.
        val inputKeys = input.keys
        // Logs the shape of the input (JsonArray, a JsonPrimitive holding JSON text, or another
        // element) so a failed batch can be traced.
        val filesElementType = input["files"]?.let { it::class.simpleName }
        println("[TOOL] file_write_batch: ENTER | input keys=$inputKeys | files type=$filesElementType")

        // 1) 입력 추출 + 직접 JsonArray 처리
        val filesElement = input["files"]
            ?: run {
                println("[TOOL] file_write_batch: files key missing")
                return ToolResult("ERROR: 'files' parameter required", isError = true)
            }

        // Case A: files가 이미 JsonArray면 역직렬화 불필요
        // ⚠️ JsonArray를 직접 순회하여 path/content 추출
        val filesRawText = try {
            // A JsonArray is walked without reparsing. An element that is not an object throws
            // inside jsonObject, and the catch below falls back to the array's JSON text.
            if (filesElement is JsonArray) {
                // JsonArray 직접 순회 — JSON 파싱 없이 바로 처리
                val directFiles = filesElement.mapNotNull { elem ->
                    val obj = elem.jsonObject
                    val path = obj["path"]?.jsonPrimitive?.contentOrNull
                    val content = obj["content"]?.jsonPrimitive?.contentOrNull
                    // Entries that lack path or content, or hold them as JSON null, are dropped
                    // here without an error.
                    if (path != null && content != null) path to content else null
                }
                // This return leaves writeBatch itself and skips the parsing chain. If no element
                // was usable, the array text goes through the parsing below: an empty array stops
                // at the "files array is empty" check, while objects without both fields are
                // dropped again and writeFiles reports 0/0.
                if (directFiles.isNotEmpty()) {
                    println("[TOOL] file_write_batch: direct JsonArray (${directFiles.size} files)")
                    return writeFiles(directFiles, "direct-array")
                }
                filesElement.toString()
            } else {
                // A JsonPrimitive, normally a string that holds JSON text, supplies its unquoted
                // content. Any other element supplies its JSON text.
                when (filesElement) {
                    is JsonPrimitive -> filesElement.content
                    else -> filesElement.toString()
                }
            }
        } catch (e: Exception) {
            // If reading the direct array fails in any way, the raw JSON text is left for the
            // parsing steps.
            filesElement.toString()
        }

        // 2) Primary: 정상 JSON 파싱 (필드별 추출로 에러 격리)
        val result: List<JsonObject> = parseFilesArray(filesRawText)
            // 2a) Fallback: 3단계 JSON 복구
            ?: repairJson(filesRawText).let { repaired ->
                parseFilesArray(repaired)?.also {
                    // Reached only when the plain parse returned null. repairJson's output is
                    // parsed once more, and a null here moves on to manual extraction.
                    println("[TOOL] file_write_batch: JSON repair succeeded")
                }
            }
            // 2b) 최종 fallback: 수동 path/content 추출 (3)
            ?: run {
                // Last resort. Regex extraction works on the unrepaired text, so it never sees the
                // dollar-sign changes made by repairJson.
                println("[TOOL] file_write_batch: JSON parse failed after repair, trying manual extraction")
                // 실패 원문 앞부분 로깅
                val preview = filesRawText.take(200)
                println("[TOOL] file_write_batch: input preview: $preview")
                // Any pairs found by extraction are written at once. The empty and 50-file checks
                // below apply only to batches that came through JSON parsing.
                val manual = extractFileEntries(filesRawText)
                if (manual.isNotEmpty()) return writeFiles(manual, "manual-extract")
                println("[TOOL] file_write_batch: all 3 strategies failed")
                return ToolResult(
                    "ERROR: 'files' JSON parse failed (3-tier recovery exhausted). " +
                    "Use individual file_write tool. Input preview: ${filesRawText.take(100)}",
                    isError = true
                )
            }

        // Checked before anything is written. An empty array gives an error, and 51 or more
        // entries refuse the whole batch with nothing written.
        if (result.isEmpty()) return ToolResult("ERROR: files array is empty", isError = true)
        if (result.size > 50) return ToolResult("ERROR: max 50 files per batch (got ${result.size})", isError = true)

        // 3) 파일별 작성
        val fileList = result.mapNotNull { obj ->
            val path = obj["path"]?.jsonPrimitive?.contentOrNull
            // As on the direct path, entries that lack either field are skipped silently, so the
            // success count can be lower than an array length that passed the 50 check.
            val content = obj["content"]?.jsonPrimitive?.contentOrNull
            if (path != null && content != null) path to content else null
        }

        // The label shows in the log which strategy produced the entries.
        return writeFiles(fileList, "json-parse")
    }

    /** Primary JSON array 파싱 (3-tier fallback 1단계) */
    private fun parseFilesArray(text: String): List<JsonObject>? {
        // null stands for every failure: invalid JSON, a top-level value that is not an array, or
        // an element that is not an object.
        return try {
            Json.parseToJsonElement(text).jsonArray.map { it.jsonObject }
        } catch (e: Exception) { null }
    }

    /**
     * 3-tier fallback 2단계: JSON 복구 — 코드 문자열의 \$ 이스케이프 등 흔한 오류 수정.
     */
    private fun repairJson(text: String): String {
        // 1) 잘못된 \$ 이스케이프 수정 (정상 \\$  제외)
        var repaired = text.replace(Regex("""(?<!\\)\\\$"""), """\\\\\$""")
        // 2) 파싱이 안 되면 원문의 $ 전체를 유니코드 이스케이프로 대체
        if (parseFilesArray(repaired) == null) {
            repaired = text.replace("$", "\\u0024")
        }
        // 3) 흔한 인라인 오류도 함께 처리
        return repaired.replace("\t", "\\t").replace("\r", "")
    }

    /**
     * 3-tier fallback 3단계: 수동 path/content 추출 (3).
     * JSON 파싱이 완전히 실패한 경우 정규식으로 각 파일 항목을 추출.
     */
    private fun extractFileEntries(text: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()
        // "path" 와 "content" 필드를 순서대로 찾기
        val pathPattern = Regex(""""path"\s*:\s*"([^"]+)"""")
        // The content group accepts any escaped character, so "a\"b" is captured whole instead of
        // ending at the escaped quote.
        val contentPattern = Regex(""""content"\s*:\s*"((?:[^"\\]|\\.)*)"""")

        val paths = pathPattern.findAll(text).map { it.groupValues[1] }.toList()
        val contents = contentPattern.findAll(text).map { it.groupValues[1] }.toList()

        // path와 content를 순서대로 매칭 (동일 개수 가정)
        if (paths.size == contents.size && paths.isNotEmpty()) {
            for (i in paths.indices) {
                // content 값의 이스케이프 복원
                val content = contents[i]
                    .replace("\\n", "\n")
                    .replace("\\t", "\t")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\u0024", "\$")
                results.add(paths[i] to content)
            }
        } else {
            // 개수 불일치 시 — 각 객체 블록에서 시도
            val objectBlocks = text.split(Regex("""\},\s*\{"""))
            for (block in objectBlocks) {
                val p = pathPattern.find(block)?.groupValues?.get(1) ?: continue
                // content 시작 위치부터 추출 (중첩 따옴표 대응을 위해 수동 파싱)
                val contentKeyIdx = block.indexOf(""""content"""")
                if (contentKeyIdx < 0) continue
                // The colon search starts 9 characters after the key begins; that is the length of
                // "content" with both quotes, so it starts just past the key.
                val colonIdx = block.indexOf(':', contentKeyIdx + 9)
                if (colonIdx < 0) continue
                val quoteStart = block.indexOf('"', colonIdx + 1)
                if (quoteStart < 0) continue
                // 마지막 " 를 찾기 (JSON 객체 끝 쪽에서)
                val lastQuote = block.lastIndexOf('"')
                // A block whose only quote after the colon is the opening one yields no content
                // and is skipped.
                if (lastQuote <= quoteStart) continue
                val rawContent = block.substring(quoteStart + 1, lastQuote)
                val content = rawContent
                    .replace("\\n", "\n")
                    .replace("\\t", "\t")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .replace("\\u0024", "\$")
                results.add(p to content)
            }
        }
        println("[TOOL] file_write_batch manual extract: ${results.size} files found")
        return results
    }

    /** ===FILE: path=== 마커로 개별 파일 파싱 후 직접 쓰기 */
    private fun writeFromFilesText(input: JsonObject): ToolResult {
        // Handler for code_write. Files arrive as plain text between ===FILE: path=== and
        // ===END=== markers, which needs no JSON escaping. At most 50 files are accepted, and
        // writeFiles does the writing.
        val filesText = input["files_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'files_text' parameter required", isError = true)

        val fileList = parseFileMarkers(filesText)
        if (fileList.isEmpty()) {
            return ToolResult("ERROR: No files found. Use ===FILE: path=== ... ===END=== markers.", isError = true)
        }
        // The 50 cap is checked after every marker has been parsed but before any file is written.
        if (fileList.size > 50) return ToolResult("ERROR: max 50 files per batch (got ${fileList.size})", isError = true)

        println("[TOOL] code_write: ${fileList.size} files parsed from markers")
        return writeFiles(fileList, "code_write")
    }

    /**
     * ===FILE: path=== 마커로 각 파일 내용 추출.
     * JSON escaping 불필요 — 코드 안의 \n, ", \는 그대로 사용.
     */
    private fun parseFileMarkers(text: String): List<Pair<String, String>> {
        // Walks the text one marker at a time, e.g. "===FILE: src/A.kt===\nclass A\n===END==="
        // yields ("src/A.kt", "class A").
        val results = mutableListOf<Pair<String, String>>()
        // The lazy group stops at the first "===" after "FILE:", and surrounding spaces are
        // trimmed, so "===FILE:  a/b.kt  ===" gives "a/b.kt".
        val headerPattern = Regex("""===FILE:\s*(.+?)\s*===""")
        val endMarker = "===END==="
        var searchFrom = 0

        while (searchFrom < text.length) {
            val headerMatch = headerPattern.find(text, searchFrom) ?: break
            val path = headerMatch.groupValues[1].trim()
            // Only a single '\n' after the header is skipped. With CRLF line endings the content
            // keeps a leading CR and LF.
            var contentStart = headerMatch.range.last + 1
            // 헤더 후 줄바꿈 건너뜀
            if (contentStart < text.length && text[contentStart] == '\n') contentStart++

            val endIdx = text.indexOf(endMarker, contentStart)
            // The first ===END=== after a header closes that file, so a file's content cannot
            // contain that line. A ===FILE: line that appears before it stays part of the content.
            if (endIdx >= 0) {
                // Trailing newlines and CRs are trimmed and leading ones kept. With an END marker
                // present, an entry with empty content is still written.
                val content = text.substring(contentStart, endIdx).trimEnd('\n', '\r')
                if (path.isNotBlank()) results.add(path to content)
                searchFrom = endIdx + endMarker.length
            } else {
                // END 마커 없음 — 나머지 전부를 내용으로
                val content = text.substring(contentStart).trimEnd()
                // Without a closing marker, the rest of the text becomes the last file and the
                // loop stops. In this case blank content drops the entry.
                if (path.isNotBlank() && content.isNotBlank()) results.add(path to content)
                break
            }
        }
        return results
    }

    /** 파일 목록 쓰기 — 공통 로직 (JSON/manual 경로별) */
    private fun writeFiles(files: List<Pair<String, String>>, method: String): ToolResult {
        // Shared writer for code_write and file_write_batch. Each pair is confined by
        // resolveWithinBase and written, and a failure becomes a FAIL line without stopping the
        // rest. Afterwards a project root is guessed, gradle wrapper setup may run, and the
        // routines run once over every listed path.
        val results = mutableListOf<String>()
        var ok = 0
        var fail = 0
        for ((path, content) in files) {
            try {
                // A path outside the base or an I/O error becomes "FAIL: path — message" and is
                // counted; files already written stay on disk.
                val file = resolveWithinBase(path)
                file.parentFile?.mkdirs()
                file.writeText(content)
                results.add("OK: $path (${content.length} chars)")
                ok++
            } catch (e: Exception) {
                results.add("FAIL: $path — ${e.message}")
                fail++
            }
        }

        // ── 프로젝트 루트 추출 ──
        val firstPath = files.firstOrNull()?.first
        // The root is guessed from the first pair only. "/w/app/build.gradle.kts" gives "/w/app"
        // through the build-file segment, "/w/app/src/main/kotlin/A.kt" gives "/w/app" through the
        // first "src" segment, and "/w/notes/a.md" gives its parent "/w/notes". An empty batch
        // gives null.
        val projectRoot = firstPath?.let { raw ->
            val resolvedFirst = resolvePath(raw)
            val segs = resolvedFirst.split("/")
            val srcIdx = segs.indexOf("src")
            // A build-file name can only be the last segment, so this branch applies only when the
            // first file is itself a Gradle build script.
            val gradleIdx = segs.indexOfLast {
                it == "build.gradle.kts" || it == "settings.gradle.kts"
            }
            when {
                gradleIdx >= 0 -> segs.take(gradleIdx).joinToString("/")
                srcIdx >= 0 -> segs.take(srcIdx).joinToString("/")
                else -> File(resolvedFirst).parent
            }
        }

        println("[TOOL] file_write_batch ($method): $ok success, $fail fail out of ${files.size}")
        // formatDocumentTable returns a wrapper note only when the batch holds a build script
        // whose directory has no gradlew. It may copy files as a side effect before the report is
        // built.
        val legacyInstruction = formatDocumentTable(files)
        val legacySection = if (legacyInstruction != null) "\n$legacyInstruction" else ""
        val rootInfo = if (projectRoot != null) "\nProject root: $projectRoot" else ""

        // ── Routine 1회 실행 ──
        val ctx = RoutineContext(
            userMessage = "",
            session = ConversationSession(),
            modifiedFiles = files.map { resolvePath(it.first) },
            projectRoot = projectRoot
        )
        // The routine context is built fresh for this batch: no user message, a new
        // ConversationSession, the resolved paths of every pair (failed writes included) and the
        // guessed root. runBlocking holds the calling thread until all routines finish, because
        // writeFiles is a plain function.
        val routineResults = runBlocking { routine.runRoutines(ctx) }
        // A null from the formatter means there is nothing to report, and no text is added.
        val routinePart = RoutineResultFormatter.format(routineResults)?.let { "\n\n$it" } ?: ""

        // The result is not flagged as an error even when some or all writes failed. Failures show
        // only as FAIL lines, and the summary reads, for example, "Batch write: 3/4 files
        // created".
        return ToolResult(
            "Batch write: $ok/${files.size} files created$rootInfo\n" + results.joinToString("\n") + legacySection + routinePart,
            isError = false
        )
    }

    private fun runIntegrityCheck(files: List<Pair<String, String>>): String? {
        return try {
            val sourceFiles = files.map { (path, _) ->
                val resolved = resolvePath(path)
                SourceFile(resolved, File(resolved).readText())
            }
            val hasJava = sourceFiles.any { it.path.endsWith(".java") }
            val hasKt = sourceFiles.any { it.path.endsWith(".kt") }
            val framework = when {
                hasJava && !hasKt -> ProjectFramework.SPRING_BOOT_JAVA
                hasKt && !hasJava -> ProjectFramework.SPRING_BOOT_KOTLIN
                else -> null
            }

            val config = CodeGenHelpers.analyze(sourceFiles, framework)
            var fixedCount = 0
            for (gen in config.files) {
                val orig = sourceFiles.firstOrNull { it.path == gen.path }
                if (orig != null && orig.content != gen.content) {
                    File(gen.path).writeText(gen.content)
                    fixedCount++
                }
            }

            val autoFixes = config.issues.filter { it.autoFixable }
            val warnings = config.warnings

            if (autoFixes.isEmpty() && warnings.isEmpty()) {
                println("[INTEGRITY] All checks passed (${sourceFiles.size} files)")
                "\u2705 IntegrityAnalyzer: ${sourceFiles.size} files passed"
            } else {
                val sb = StringBuilder()
                if (autoFixes.isNotEmpty()) {
                    sb.appendLine("\uD83D\uDD27 IntegrityAnalyzer auto-fix ${autoFixes.size} entries (${fixedCount} files updated):")
                    for (issue in autoFixes.take(5)) {
                        sb.appendLine("  - [${issue.location}] ${issue.message}")
                    }
                    if (autoFixes.size > 5) sb.appendLine("  ... and ${autoFixes.size - 5} more")
                }
                if (warnings.isNotEmpty()) {
                    sb.appendLine("\u26A0 Warnings: ${warnings.size}")
                    for (w in warnings.take(3)) {
                        sb.appendLine("  - [${w.location}] ${w.message}")
                    }
                }
                println("[INTEGRITY] ${autoFixes.size} fixes, ${warnings.size} warnings, ${fixedCount} files updated")
                sb.toString().trim()
            }
        } catch (e: Exception) {
            println("[INTEGRITY] Failed: ${e.message}")
            null
        }
    }

    /**
     * Auto-run compileKotlin for projects with a gradlew script and, on success,
     * enumerate the existing layer structure.
     */
    private fun runAutoBuild(projectRoot: String): String? {
        val gradlew = File(projectRoot, "gradlew")
        if (!gradlew.exists()) return null

        return try {
            println("[AUTO-BUILD] Running compileKotlin in $projectRoot")
            val process = ProcessBuilder("./gradlew", "compileKotlin", "--no-daemon")
                .directory(File(projectRoot))
                .redirectErrorStream(true)
                .also { it.environment()["JAVA_HOME"] = "/usr/lib/jvm/java-17-openjdk-amd64" }
                .start()
            val outputTask = readOutputAsync(process)
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return "\u26A0 Build timeout (120s)"
            }
            val output = outputTask.get()
            val exitCode = process.exitValue()

            if (exitCode == 0) {
                println("[AUTO-BUILD] BUILD SUCCESSFUL")
                val status = describeProjectStatus(projectRoot)
                "\u2705 BUILD SUCCESSFUL\n$status"
            } else {
                val errorLines = output.lines()
                    .filter { it.startsWith("e:") }
                    .take(10)
                    .joinToString("\n")
                val tail = if (errorLines.isNotBlank()) errorLines else output.takeLast(500)
                println("[AUTO-BUILD] BUILD FAILED (exit=$exitCode)")
                "\u274C BUILD FAILED \u2014 fix the following errors via file_edit:\n$tail"
            }
        } catch (e: Exception) {
            println("[AUTO-BUILD] Failed: ${e.message}")
            null
        }
    }

    /**
     * Enumerate existing layers (Entity/Repository/Service/Controller/DTO/Security) in the project.
     */
    private fun describeProjectStatus(projectRoot: String): String {
        val files = File(projectRoot).walkTopDown()
            .filter { isTrackedFile(it) }
            .map { it.name to it.readText() }
            .toList()

        val entities = files.count { it.second.contains("@Entity") }
        val repos = files.count { it.first.endsWith("Repository.kt") && it.second.contains("interface") }
        val services = files.count { it.first.endsWith("Service.kt") && it.second.contains("@Service") }
        val controllers = files.count { it.first.endsWith("Controller.kt") && it.second.contains("@RestController") }
        val dtos = files.count { it.first.contains("Dto") || it.first.contains("Request") || it.first.contains("Response") }
        val security = files.count { it.second.contains("SecurityFilterChain") || it.second.contains("JwtToken") || it.second.contains("AuthService") }

        val parts = mutableListOf<String>()
        if (services == 0) parts.add("Service")
        if (controllers == 0) parts.add("Controller")
        if (dtos == 0) parts.add("DTO")
        if (security == 0) parts.add("Security/JWT")

        val status = "Project status: Entity=$entities, Repository=$repos, Service=$services, Controller=$controllers, DTO=$dtos, Security=$security"
        return if (parts.isNotEmpty()) {
            "$status\n\u26A0 Not yet created: ${parts.joinToString(", ")} \u2014 generate via code_write"
        } else {
            "$status \u2014 all layers complete"
        }
    }

    /** 경로/디렉토리 스캔 */

    private fun scanPath(params: JsonObject): ToolResult {
        // Handler for scan. An existing directory is summarised as a project when a build marker
        // file sits at its top level, and as a plain folder otherwise. An existing file gets a
        // short description. depth defaults to 5 and bounds the folder walk.
        val path = params["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        val depth = params["depth"]?.jsonPrimitive?.intOrNull ?: 5

        val resolved = resolvePath(path)
        val file = File(resolved)

        // Fallback for a missing path: the working directory is walked to depth 3 for the first
        // directory named exactly like the argument, so "billing" can find
        // "<workdir>/services/billing". With no context or no match, a not-found error is
        // returned.
        if (!file.exists()) {
            // 이름 매칭 폴백: working dir에서 이름으로 찾기
            val workingDir = swissKnifeContext?.workingDir?.toFile()
            val match = workingDir?.walkTopDown()
                ?.maxDepth(3)
                ?.firstOrNull(findByName(path))

            return if (match != null) {
                println("[SCAN] Found '$path' at ${match.absolutePath}")
                // The directory found is scanned with the requested depth, not the search depth of
                // 3.
                scanDirectory(match, depth)
            } else {
                ToolResult("'$path' not found. Check the path.", true)
            }
        }

        // A path that exists but is not a directory goes to describeFile.
        return if (file.isDirectory) {
            scanDirectory(file, depth)
        } else {
            describeFile(file)
        }
    }

    private fun scanDirectory(dir: File, maxDepth: Int): ToolResult {
        println("[SCAN] Scanning directory: ${dir.absolutePath}")

        // build 파일 확인
        val hasGradle = File(dir, "build.gradle.kts").exists() || File(dir, "build.gradle").exists()
        val hasPom = File(dir, "pom.xml").exists()
        val hasNode = File(dir, "package.json").exists()
        val hasCargo = File(dir, "Cargo.toml").exists()
        val hasGoMod = File(dir, "go.mod").exists()
        val hasPython = File(dir, "requirements.txt").exists() || File(dir, "setup.py").exists()

        // Project markers are looked for only directly inside dir, so a repository whose build
        // file sits one level down is summarised as a plain folder.
        return if (hasGradle || hasPom || hasNode || hasCargo || hasGoMod || hasPython) {
            describeProject(dir)
        } else {
            summarizeFolder(dir, maxDepth)
        }
    }


    // ========================================
    // Helper: describeFile
    // ========================================

    private fun describeFile(file: File): ToolResult {
        // The extension is lowercased, so "DATA.CSV" takes the CSV branch.
        val ext = file.extension.lowercase()
        val sizeBytes = file.length()
        // Sizes above 1,048,576 bytes print in MB and sizes above 1,024 in KB, each with one
        // decimal. 2048 gives "2.0KB", and exactly 1024 stays "1024B".
        val sizeStr = when {
            sizeBytes > 1_048_576 -> "${String.format("%.1f", sizeBytes / 1_048_576.0)}MB"
            sizeBytes > 1_024 -> "${String.format("%.1f", sizeBytes / 1_024.0)}KB"
            else -> "${sizeBytes}B"
        }
        // JSON and text bodies show the first 500 characters of the full text. CSV shows the first
        // five lines and a row count that excludes the header line, so an 11-line file reports 10
        // rows.
        val body = when (ext) {
            "csv" -> { val l=file.readLines().take(5); "CSV: ${file.readLines().size-1} rows, columns: ${l.firstOrNull()?:""}\nSample:\n${l.joinToString("\n")}" }
            "json" -> "JSON: $sizeStr\n${file.readText().take(500)}"
            "txt", "md" -> "Text: $sizeStr\n${file.readText().take(500)}"
            else -> "File: ${file.name} ($ext, $sizeStr)"
        }
        // Type and size appear in the header, and again in the body of the generic branch.
        return ToolResult("File: ${file.absolutePath}\nType: $ext, Size: $sizeStr\n\n$body")
    }

    // 프로젝트 구조 요약 (빌드 타입, 프레임워크, 소스 구성, 설정)
    private fun describeProject(file: File): ToolResult {
        // Builds a plain-text project summary with build type, framework guess and source count.
        // JVM projects also get the base package, entities with their fields, repositories,
        // services, controllers with endpoints and configuration classes. Node projects list their
        // dependencies, and an application.yml or .properties file adds the DB URL and port.
        val sb = StringBuilder()
        // The first marker found wins, so a folder with both pom.xml and package.json is reported
        // as Java/Maven.
        val buildType = when {
            File(file, "build.gradle.kts").exists() -> "Kotlin/Gradle"
            File(file, "build.gradle").exists() -> "Java/Gradle"
            File(file, "pom.xml").exists() -> "Java/Maven"
            File(file, "package.json").exists() -> "Node.js"
            File(file, "Cargo.toml").exists() -> "Rust"
            File(file, "go.mod").exists() -> "Go"
            File(file, "requirements.txt").exists() -> "Python"
            else -> "Unknown"
        }
        // Framework guesses are plain substring tests on the build file or package.json, tried in
        // the order written. "next" is tested before "express", so any package.json text
        // containing "next" reports Next.js. Maven projects read no build.gradle and get no
        // framework.
        val framework = when {
            buildType.contains("Kotlin") || buildType.contains("Java") -> {
                val bf = File(file, "build.gradle.kts").takeIf { it.exists() } ?: File(file, "build.gradle")
                val c = if (bf.exists()) bf.readText() else ""
                when { c.contains("spring-boot") -> "Spring Boot"; c.contains("ktor") -> "Ktor"; c.contains("quarkus") -> "Quarkus"; else -> "" }
            }
            buildType == "Node.js" -> {
                val pj = File(file, "package.json")
                val c = if (pj.exists()) pj.readText() else ""
                when { c.contains("next") -> "Next.js"; c.contains("express") -> "Express"; c.contains("react") -> "React"; c.contains("vue") -> "Vue"; else -> "" }
            }
            else -> ""
        }
        sb.appendLine("Project: ${file.name} ($buildType${if(framework.isNotBlank())", $framework" else ""})")
        sb.appendLine("Path: ${file.absolutePath}")
        sb.appendLine()
        val srcExt = setOf("kt","java","ts","js","tsx","jsx","py","rs","go")
        // Source files of every listed extension are counted to depth 10, including any inside
        // build or dependency folders.
        val srcFiles = file.walkTopDown().maxDepth(10).filter{it.extension in srcExt&&!it.isDirectory}.toList()
        sb.appendLine("Source files: ${srcFiles.size}")
        if (buildType.contains("Kotlin")||buildType.contains("Java")) {
            // JVM details read only .kt files for Kotlin/Gradle and only .java files for the Java
            // build types. Java sources in a Kotlin build are counted above but not analysed here.
            val kt=srcFiles.filter{it.extension==if(buildType.contains("Kotlin"))"kt" else "java"}
            val packages=kt.mapNotNull{it.readLines().firstOrNull{l->l.trim().startsWith("package ")}?.substringAfter("package ")?.trim()}.distinct().sorted()
            // The shortest distinct package name is reported as the base, e.g. "com.example" out
            // of "com.example", "com.example.web" and "com.example.domain".
            val pkg=packages.minByOrNull{it.length}?:""
            if(pkg.isNotBlank())sb.appendLine("Package: $pkg")
            sb.appendLine()
            val entities=kt.filter{it.readText().contains("@Entity")}
            if(entities.isNotEmpty()){sb.appendLine("Entities (${entities.size}):");entities.forEach{f->
                val c=f.readText()
                // For each entity file, the name is the first "class X" in the text, and the
                // fields are every "val name:" or "var name:" anywhere in the file. Other classes
                // in the same file therefore add their properties too.
                val cn=Regex("""class\s+(\w+)""").find(c)?.groupValues?.get(1)?:f.nameWithoutExtension
                val fl=Regex("""(?:val|var)\s+(\w+)\s*:""").findAll(c).map{it.groupValues[1]}.toList()
                sb.appendLine("  $cn(${fl.joinToString(", ")})")}
                sb.appendLine()}
            // Repositories are found by file name; services, controllers and configuration classes
            // by annotation text anywhere in the file.
            val repos=kt.filter{it.nameWithoutExtension.endsWith("Repository")}
            if(repos.isNotEmpty())sb.appendLine("Repositories (${repos.size}): ${repos.joinToString(", "){it.nameWithoutExtension}}")
            val svcs=kt.filter{it.readText().contains("@Service")}
            if(svcs.isNotEmpty())sb.appendLine("Services (${svcs.size}): ${svcs.joinToString(", "){it.nameWithoutExtension}}")
            val ctrl=kt.filter{it.readText().contains("@RestController")}
            if(ctrl.isNotEmpty()){sb.appendLine("Controllers (${ctrl.size}):");ctrl.forEach{f->
                val c=f.readText();val cn=f.nameWithoutExtension
                val bp=Regex("""@RequestMapping\("([^"]+)"\)""").find(c)?.groupValues?.get(1)?:""
                // Each mapping annotation becomes "/METHOD base+path", with doubled slashes
                // folded: @RequestMapping("/api/users") plus @GetMapping("/{id}") gives "/GET
                // /api/users/{id}". An annotation without parentheses, such as a bare
                // @PostMapping, is not matched or counted.
                val ep=Regex("""@(Get|Post|Put|Delete|Patch)Mapping\("?([^")]*?)"?\)""").findAll(c).map{val m="/${it.groupValues[1].uppercase()}";val p=it.groupValues[2].let{p->if(p.isBlank())"" else"/$p"}.replace("//","/");"$m $bp$p"}.toList()
                sb.appendLine("  $cn ($bp): ${ep.size} endpoints")
                // At most five endpoints are shown per controller; the rest appear as "... +N".
                ep.take(5).forEach{sb.appendLine("    $it")}
                if(ep.size>5)sb.appendLine("    ... +${ep.size-5}")}
                sb.appendLine()}
            val config=kt.filter{val c=it.readText();c.contains("@Configuration")||c.contains("@EnableWebSecurity")}
            if(config.isNotEmpty())sb.appendLine("Config: ${config.joinToString(", "){it.nameWithoutExtension}}")}
        // Every quoted string in the first "dependencies" block is listed, which takes in values
        // as well as names, so {"lib": "latest"} lists "lib, latest".
        if(buildType=="Node.js"){val pj=File(file,"package.json");if(pj.exists()){val c=pj.readText();Regex(""""dependencies"\s*:\s*\{([^}]+)\}""").find(c)?.groupValues?.get(1)?.let{Regex(""""([^"]+)"""").findAll(it).map{m->m.groupValues[1]}.toList().joinToString(", ")}?.let{sb.appendLine("Dependencies: $it")}}}
        if(File(file,"gradlew").exists())sb.appendLine("Build: ./gradlew available")
        // Only the first application.yml or application.properties within depth 5 is read, and
        // only its first jdbc URL and first "port:" match. The port pattern expects YAML form, so
        // "server.port=8080" in a properties file is not picked up.
        file.walkTopDown().maxDepth(5).filter{it.name=="application.yml"||it.name=="application.properties"}.firstOrNull()?.let{
            val c=it.readText()
            Regex("""url:\s*jdbc:([^\s]+)""").find(c)?.groupValues?.get(1)?.let{db->sb.appendLine("DB: jdbc:$db")}
            Regex("""port:\s*(\d+)""").find(c)?.groupValues?.get(1)?.let{p->sb.appendLine("Port: $p")}}
        val r=sb.toString().trim()
        println("[SCAN] project_schema: ${file.name} — ${srcFiles.size} source files")
        return ToolResult(r)
    }


    // ════════════════════════════════════════════════
    // general_scan: 폴더 요약 (LLM에게 보여줄 사실적 데이터)
    // ════════════════════════════════════════════════

    private fun summarizeFolder(folder: File, depth: Int): ToolResult {
        // Folder summary for the scan tool. It gives totals and top extensions from a
        // depth-limited walk that skips build, dependency and VCS folders, a listing of the direct
        // children, and hints drawn from the extension set.
        val sb = StringBuilder()
        sb.appendLine("Folder: ${folder.absolutePath}")
        sb.appendLine()

        // 재귀 파일 수집 (SKIP_DIRS + depth 제한)
        val allFiles = folder.walkTopDown()
            .maxDepth(depth)
            .filter { file ->
                val parts = file.path.replace("\\", "/").split("/")
                // A file is dropped when any element of its path equals a SKIP_DIRS name,
                // including elements above the scanned folder. Backslashes are turned into slashes
                // first, so the test works with either separator.
                parts.none { it in SKIP_DIRS }
            }
            .filter { it.isFile }
            .toList()

        // Extensions are lowercased, so ".KT" and ".kt" share a bucket; files without an extension
        // are counted under "(no ext)".
        val byExt = allFiles.groupBy { it.extension.lowercase().ifBlank { "(no ext)" } }
        // Buckets are sorted by count, largest first. Types beyond the first ten are shown only as
        // "... +N types".
        val sortedExts = byExt.mapValues { it.value.size }.toList().sortedByDescending { it.second }

        sb.appendLine("Total: ${allFiles.size} files")
        sb.appendLine()
        sb.appendLine("By type:")
        sortedExts.take(10).forEach { (ext, count) ->
            sb.appendLine("  .$ext: $count")
        }
        if (sortedExts.size > 10) {
            sb.appendLine("  ... +${sortedExts.size - 10} types")
        }
        sb.appendLine()

        sb.appendLine("Contents:")
        // listFiles returns null for a folder that cannot be read, which gives an empty listing
        // instead of an exception. Directories come first, then names compared without case.
        val contents = folder.listFiles()
            ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
            ?: emptyList()
        contents.forEach { item ->
            if (item.isDirectory) {
                // A child directory is one level down, so walking it with depth - 1 keeps its
                // count within the same depth limit as the totals above.
                val fileCount = item.walkTopDown()
                    .maxDepth(depth - 1)
                    .filter { f -> f.isFile && f.path.split("/").none { it in SKIP_DIRS } }
                    .count()
                sb.appendLine("  ${item.name}/ ($fileCount files)")
            } else {
                // Files over 1024 bytes show in KB with one decimal, so 1536 bytes prints "1.5KB".
                val size = if (item.length() > 1024) "${"%.1f".format(item.length() / 1024.0)}KB"
                    else "${item.length()}B"
                sb.appendLine("  ${item.name} ($size)")
            }
        }
        sb.appendLine()

        // 감지된 특징 (LLM 판단을 돕는 힌트)
        val hints = mutableListOf<String>()
        // Hints come only from extensions found in the walk; for example, any .csv or .json file
        // adds "data files included".
        if (sortedExts.any { it.first in listOf("kt", "java", "py", "js", "ts", "rs", "go") }) hints.add("code files included")
        if (sortedExts.any { it.first in listOf("csv", "xlsx", "xls", "json") }) hints.add("data files included")
        if (sortedExts.any { it.first in listOf("md", "txt", "pdf", "docx") }) hints.add("doc files included")
        if (sortedExts.any { it.first in listOf("sql", "ddl") }) hints.add("SQL files included")
        if (hints.isNotEmpty()) {
            sb.appendLine("Hints: ${hints.joinToString(", ")}")
        }

        val type = "general_scan"
        val rootName = folder.name
        val fileCount = allFiles.size
        println("[SCAN] $type: $rootName — $fileCount files")

        return ToolResult(output = sb.toString().trim())
    }

    /**
     * Runs only when the batch contains a build.gradle or build.gradle.kts whose directory lacks
     * gradlew. It then copies gradlew and the gradle/wrapper folder from the first gradlew found
     * under ~/.soltemex/sandbox and returns a note for the batch report. It returns null when the
     * batch has no build script, when gradlew already exists, or when anything throws.
     */
    private fun formatDocumentTable(documents: List<Pair<String, String>>): String? {
        val buildFile = documents.find { (name, _) -> name.endsWith("build.gradle.kts") || name.endsWith("build.gradle") }
            ?: return null

        val buildFilePath = resolvePath(buildFile.first)
        val projectDir = File(buildFilePath).parentFile ?: return null
        val gradlewFile = File(projectDir, "gradlew")

        // 이미 gradlew 있으면 아무것도 안 함
        if (gradlewFile.exists()) return null

        // gradlew 없음 → wrapper 자동 설정 시도
        return try {
            println("[TOOL] auto-init: gradle wrapper needed in $projectDir")

            val sandboxRoot = Path.of(System.getProperty("user.home"), ".soltemex", "sandbox")
            // Files.walk visits the sandbox up to five levels deep and takes the first file named
            // gradlew in walk order. A missing sandbox folder makes the walk throw, and the catch
            // turns that into null.
            val gradlewInSandbox = Files.walk(sandboxRoot, 5).use { stream ->
                stream.filter { it.fileName?.toString() == "gradlew" }
                .findFirst()
                .orElse(null)
            }
            val sourceDir = gradlewInSandbox?.parent

            if (sourceDir != null) {
                // Files.copy without options fails when the target already exists. That failure,
                // or any other during the copies, goes to the catch: files already copied stay in
                // place and null is returned.
                java.nio.file.Files.copy(
                    sourceDir.resolve("gradlew"),
                    gradlewFile.toPath()
                )
                // Sets the executable bit so that ./gradlew can be run directly.
                gradlewFile.setExecutable(true)

                val wrapperDir = File(projectDir, "gradle/wrapper")
                wrapperDir.mkdirs()

                val sourceWrapperDir = sourceDir.resolve("gradle/wrapper")
                if (java.nio.file.Files.exists(sourceWrapperDir)) {
                    // The directory listing is collected and closed before copying; each wrapper
                    // file is then copied by name into the new gradle/wrapper folder.
                    java.nio.file.Files.list(sourceWrapperDir).use { it.toList() }.forEach {
                        Files.copy(it, File(wrapperDir, it.fileName.toString()).toPath())
                    }
                }

                println("[TOOL] auto-init: gradlew copied from $sourceDir")
                "✅ gradlew auto-configured. Build: export JAVA_HOME=/usr/lib/jvm/java-17-openjdk-amd64 && ./gradlew compileKotlin"
            } else {
                println("[TOOL] auto-init: no gradlew found in sandbox")
                "⚠ gradlew not found. Run `gradle wrapper --gradle-version 8.5` via shell_run."
            }
        } catch (e: Exception) {
            println("[TOOL] auto-init failed: ${e.message}")
            null
        }
    }

    // ════════════════════════════════════════════════
    // 파일 부분 수정 (정확한 텍스트 교체)
    // ════════════════════════════════════════════════

    private fun editFile(params: JsonObject): ToolResult {
        // Handler for file_edit. It replaces one exact occurrence of old_text with new_text in a
        // file confined by resolveWithinBase. Zero or several occurrences leave the file
        // untouched.
        val path = params["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(output = "ERROR: 'path' parameter required", isError = true)
        val oldText = params["old_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(output = "ERROR: 'old_text' parameter required", isError = true)
        val newText = params["new_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(output = "ERROR: 'new_text' parameter required", isError = true)

        val file = try {
            resolveWithinBase(path)
        } catch (e: IllegalArgumentException) {
            return ToolResult(output = "ERROR: ${e.message}", isError = true)
        }

        if (!file.exists()) return ToolResult(output = "File not found: $path", isError = true)

        val content = file.readText()
        // Counting by split gives the number of non-overlapping matches. "aaa" split on "aa"
        // yields two parts, so the count is 1 even though "aa" starts at two positions.
        val count = content.split(oldText).size - 1

        if (count == 0) return ToolResult(
            output = "old_text not found in $path",
            isError = true
        )
        if (count > 1) return ToolResult(
            output = "old_text found $count times in $path — must be unique. Provide more context.",
            isError = true
        )

        // replace changes every match; here that is a single one, because the count was checked to
        // be exactly 1.
        val updated = content.replace(oldText, newText)
        // The whole file is rewritten with the default UTF-8 charset.
        file.writeText(updated)

        return ToolResult(
            output = "Edited $path: replaced 1 occurrence (${oldText.length} → ${newText.length} chars)"
        )
    }

    // ════════════════════════════════════════════════
    // glob 패턴으로 파일 탐색
    // ════════════════════════════════════════════════

    private fun globFiles(params: JsonObject): ToolResult {
        // Handler for file_find. It runs a glob search under a root and returns at most limit
        // paths, relative to that root.
        val pattern = params["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(output = "ERROR: 'pattern' parameter required", isError = true)
        // This local basePath shadows the constructor property of the same name. Inside this
        // method it is only the search root: the argument, else the working directory, else ".".
        val basePath = params["path"]?.jsonPrimitive?.contentOrNull
            ?: (swissKnifeContext?.workingDir?.toString() ?: ".")
        val maxDepth = params["max_depth"]?.jsonPrimitive?.intOrNull ?: 10
        val maxResults = params["limit"]?.jsonPrimitive?.intOrNull ?: 100

        // The root still goes through resolvePath, so "." becomes "<working dir>/." and "~"
        // expands to the home directory.
        val basePathResolved = Path.of(resolvePath(basePath))
        if (!Files.exists(basePathResolved)) {
            return ToolResult(output = "Path not found: $basePath", isError = true)
        }

        val matcher = FileSystems.getDefault()
            .getPathMatcher("glob:$pattern")

        val results = mutableListOf<String>()
        // The walk follows symbolic links up to max_depth (default 10). limit (default 100) is
        // applied after matching, so it caps results rather than files visited. use closes the
        // stream.
        Files.walk(basePathResolved, maxDepth, FileVisitOption.FOLLOW_LINKS).use { stream ->
            stream
                .filter { matcher.matches(basePathResolved.relativize(it)) }
                .limit(maxResults.toLong())
                .forEach { results.add(basePathResolved.relativize(it).toString()) }
        }

        return if (results.isEmpty()) {
            ToolResult(output = "No files matching '$pattern' in $basePath")
        } else {
            ToolResult(
                output = "Found ${results.size} files:\n${results.joinToString("\n")}"
            )
        }
    }


    // ========== Tool Implementations ==========

    private fun runGrep(params: JsonObject): ToolResult {
        // Handler for content_search. grep runs directly from an argument list, not through a
        // shell, so the pattern reaches grep as one argument with no shell expansion.
        val pattern = params["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'pattern' parameter required", isError = true)
        val path = params["path"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString()
            ?: "."
        val glob = params["glob"]?.jsonPrimitive?.contentOrNull
        val contextLines = params["context_lines"]?.jsonPrimitive?.intOrNull ?: 0
        val maxMatches = params["max_matches"]?.jsonPrimitive?.intOrNull ?: 50

        val resolvedPath = resolvePath(path)
        // -r recurses and -n prints line numbers. --max-count limits matches per file, not in
        // total, so 50 across three files can return 150 lines plus context.
        val cmd = mutableListOf("grep", "-rn")
        if (contextLines > 0) cmd.addAll(listOf("-C", "$contextLines"))
        cmd.add("--max-count=$maxMatches")
        if (glob != null) cmd.add("--include=$glob")
        // -E makes the pattern an extended regular expression, so "foo|bar" finds either word.
        cmd.add("-E")
        // Pass the pattern via -e so a leading '-' is not taken as an option
        cmd.add("-e")
        cmd.add(pattern)
        cmd.add(resolvedPath)

        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val outputTask = readOutputAsync(process)
        process.waitFor(10, TimeUnit.SECONDS)
        val output = outputTask.get().take(60000)

        // grep exits 0 when lines were found, 1 when none were, and 2 or more on errors such as an
        // unreadable path; the three branches follow that.
        return when (process.exitValue()) {
            0 -> ToolResult(output)
            1 -> ToolResult("No matches found for pattern: $pattern")
            else -> ToolResult("Search error (exit ${process.exitValue()}): $output", isError = true)
        }
    }

    /**
     * Handler for knowledge_vector_search. It passes query and top_k (default 5) to
     * KnowledgeService.search and lists the hits in the service's order, each with its score to
     * three decimals, the source document id and the first 500 characters of text.
     */
    private suspend fun ragSearch(params: JsonObject): ToolResult {
        val kb = knowledge
            ?: return ToolResult("RAG is not available", isError = true)
        val query = params["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", isError = true)
        val topK = params["top_k"]?.jsonPrimitive?.intOrNull ?: 5

        val response = kb.search(query, topK)
        if (response.hits.isEmpty()) {
            return ToolResult("No results found for: $query")
        }

        val formatted = response.hits.mapIndexed { i, r ->
            "[${i + 1}] (score: ${"%.3f".format(r.score)}, source: ${r.documentId})\n${r.text.take(500)}"
        }.joinToString("\n---\n")

        return ToolResult("Found ${response.hits.size} results:\n$formatted")
    }

    /**
     * Handler for http_request. It sends one request with a new client, a 10-second connect
     * timeout and a per-request timeout from timeout_ms (default 30,000). Redirects are followed
     * except from HTTPS to HTTP.
     */
    private fun httpRequest(params: JsonObject): ToolResult {
        val urlStr = params["url"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'url' parameter required", isError = true)
        val method = (params["method"]?.jsonPrimitive?.contentOrNull ?: "GET").uppercase()
        val body = params["body"]?.jsonPrimitive?.contentOrNull
        // headers arrives as a JSON object encoded in a string, e.g.
        // "{\"Accept\":\"text/plain\"}", not as a nested object.
        val headersJson = params["headers"]?.jsonPrimitive?.contentOrNull
        val timeoutMs = params["timeout_ms"]?.jsonPrimitive?.longOrNull ?: 30_000L

        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        val reqBuilder = HttpRequest.newBuilder()
            .uri(URI.create(urlStr))
            .timeout(Duration.ofMillis(timeoutMs))

        // Headers are added one at a time. Invalid JSON skips all of them, and a value that is not
        // a primitive stops the loop while keeping the headers already added.
        if (headersJson != null) {
            try {
                val headers = Json.parseToJsonElement(headersJson).jsonObject
                for ((k, v) in headers.entries) {
                    reqBuilder.header(k, v.jsonPrimitive.content)
                }
            } catch (_: Exception) { /* ignore malformed headers */ }
        }

        // A JSON content type is added only when a body is given for POST, PUT or PATCH. A
        // Content-Type passed in headers is added alongside it, not replaced.
        if (body != null && method in listOf("POST", "PUT", "PATCH")) {
            reqBuilder.header("Content-Type", "application/json")
        }

        // GET and DELETE send no body even if one was given. The other methods send the body, or
        // an empty string when none was given.
        when (method) {
            "GET" -> reqBuilder.GET()
            "POST" -> reqBuilder.POST(HttpRequest.BodyPublishers.ofString(body ?: ""))
            "PUT" -> reqBuilder.PUT(HttpRequest.BodyPublishers.ofString(body ?: ""))
            "PATCH" -> reqBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(body ?: ""))
            "DELETE" -> reqBuilder.DELETE()
            else -> return ToolResult("Unsupported HTTP method: $method", isError = true)
        }

        // The body is read as a string and cut to 60,000 characters. A status of 400 or more marks
        // the result as an error but still returns the body.
        return try {
            val response = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString())
            val responseBody = response.body()?.take(60000) ?: ""
            val contentType = response.headers().firstValue("content-type").orElse("unknown")
            ToolResult(
                "HTTP ${response.statusCode()} ($contentType)\n$responseBody",
                isError = response.statusCode() >= 400
            )
        } catch (e: HttpTimeoutException) {
            // HttpTimeoutException is caught before the general handler, so a timeout gets its own
            // message.
            ToolResult("HTTP request timed out after ${timeoutMs}ms", isError = true)
        } catch (e: Exception) {
            ToolResult("HTTP request failed: ${e.message}", isError = true)
        }
    }


    // ─── Web Search (provider-aware: LLM native → DuckDuckGo fallback) ───
    //
    // Dispatches to the provider's native web search:
    //
    //   GeminiProvider     → Gemini Grounding
    //   AnthropicProvider  → Anthropic Web Search
    //   OpenAIProvider     → OpenAI web_search
    //   other              → no native search, DuckDuckGo
    //   null               → DuckDuckGo directly
    //
    // A native exception, failure or empty result falls back to DuckDuckGo.
    // Every native attempt writes a [WEB_SEARCH] line to stdout.
    private suspend fun webSearch(params: JsonObject): ToolResult {
        val query = params["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", isError = true)
        // limit defaults to 10 and is clamped to 1..15, so 0 becomes 1 and 40 becomes 15. The
        // clamped value is used for both the native search and DuckDuckGo.
        val limit = (params["limit"]?.jsonPrimitive?.intOrNull ?: 10).coerceIn(1, 15)

        // Without a provider, no native attempt is made and no WEB_SEARCH line is printed.
        val provider = llmProvider ?: return searchDuckDuckGo(query, limit)

        // A provider outside the three known classes yields a null pair and goes straight to
        // DuckDuckGo, without the fallback log line.
        val (providerLabel, nativeResult) = try {
            when (provider) {
                is GeminiProvider -> "Gemini Grounding" to provider.nativeWebSearch(query, limit)
                is AnthropicProvider -> "Anthropic Web Search" to provider.nativeWebSearch(query, limit)
                is OpenAIProvider -> "OpenAI web_search" to provider.nativeWebSearch(query, limit)
                else -> null to null
            }
        } catch (e: Exception) {
            println("[WEB_SEARCH] native exception (${provider::class.simpleName}): ${e.message}")
            null to null
        }

        // A native answer is kept only when it reports success and has at least one source or
        // non-blank text. Otherwise the fallback runs with the same query and limit.
        if (nativeResult != null && nativeResult.isSuccess && (nativeResult.sources.isNotEmpty() || nativeResult.text.isNotBlank())) {
            println("[WEB_SEARCH] $providerLabel SUCCESS sources=${nativeResult.sources.size}")
            return formatGroundingResult(query, nativeResult)
        }
        if (nativeResult != null) {
            println("[WEB_SEARCH] $providerLabel empty/fail → DuckDuckGo fallback (query='${query.take(50)}')")
        }
        return searchDuckDuckGo(query, limit)
    }

    /**
     * Sections appear only when they have content: a summary block for non-blank text, then
     * numbered sources with title and URL, plus the snippet when it is non-blank.
     */
    private fun formatGroundingResult(query: String, result: NativeSearchResult): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("=== Web Search Results (Gemini Grounding) ===")
        sb.appendLine("Query: $query")
        sb.appendLine()
        if (result.text.isNotBlank()) {
            sb.appendLine("Summary:")
            sb.appendLine(result.text)
            sb.appendLine()
        }
        if (result.sources.isNotEmpty()) {
            sb.appendLine("Sources:")
            result.sources.forEachIndexed { i, src ->
                sb.appendLine("[${i + 1}] ${src.title}")
                sb.appendLine("    ${src.url}")
                if (src.snippet.isNotBlank()) {
                    sb.appendLine("    ${src.snippet}")
                }
            }
        }
        return ToolResult(output = sb.toString())
    }

    private fun serpApiSearch(query: String, limit: Int, apiKey: String): ToolResult {
        val url = "https://serpapi.com/search.json?q=${URLEncoder.encode(query, "UTF-8")}&num=$limit&api_key=$apiKey&hl=ko"
        return try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) return ToolResult("SerpAPI error: HTTP ${response.statusCode()}", isError = true)
            val data = Json.parseToJsonElement(response.body()).jsonObject
            val results = data["organic_results"]?.jsonArray?.take(limit)?.map {
                val obj = it.jsonObject
                SearchResult(
                    title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                    url = obj["link"]?.jsonPrimitive?.contentOrNull ?: "",
                    snippet = obj["snippet"]?.jsonPrimitive?.contentOrNull ?: ""
                )
            } ?: return ToolResult("No search results")
            formatResults(results)
        } catch (e: Exception) { ToolResult("SerpAPI search failed: ${e.message}", isError = true) }
    }

    private fun googleCseSearch(query: String, limit: Int, apiKey: String, cx: String): ToolResult {
        val url = "https://www.googleapis.com/customsearch/v1?q=${URLEncoder.encode(query, "UTF-8")}&num=$limit&key=$apiKey&cx=$cx"
        return try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) return ToolResult("Google CSE error: HTTP ${response.statusCode()}", isError = true)
            val data = Json.parseToJsonElement(response.body()).jsonObject
            val results = data["items"]?.jsonArray?.take(limit)?.map {
                val obj = it.jsonObject
                SearchResult(obj["title"]?.jsonPrimitive?.contentOrNull ?: "", obj["link"]?.jsonPrimitive?.contentOrNull ?: "", obj["snippet"]?.jsonPrimitive?.contentOrNull ?: "")
            } ?: return ToolResult("No search results")
            formatResults(results)
        } catch (e: Exception) { ToolResult("Google CSE search failed: ${e.message}", isError = true) }
    }

    private fun bingSearch(query: String, limit: Int, apiKey: String): ToolResult {
        val url = "https://api.bing.microsoft.com/v7.0/search?q=${URLEncoder.encode(query, "UTF-8")}&count=$limit&mkt=ko-KR"
        return try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15))
                .header("Ocp-Apim-Subscription-Key", apiKey).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) return ToolResult("Bing error: HTTP ${response.statusCode()}", isError = true)
            val data = Json.parseToJsonElement(response.body()).jsonObject
            val results = data["webPages"]?.jsonObject?.get("value")?.jsonArray?.take(limit)?.map {
                val obj = it.jsonObject
                SearchResult(obj["name"]?.jsonPrimitive?.contentOrNull ?: "", obj["url"]?.jsonPrimitive?.contentOrNull ?: "", obj["snippet"]?.jsonPrimitive?.contentOrNull ?: "")
            } ?: return ToolResult("No search results")
            formatResults(results)
        } catch (e: Exception) { ToolResult("Bing search failed: ${e.message}", isError = true) }
    }


    // ========================================
    // Web Search Tools
    // ========================================

    /**
     * DuckDuckGo 검색 (API 키 불필요)
     *
     * HTML 검색 결과에서 제목 + URL + 요약을 추출. 최대 maxResults건.
     */
    private fun searchDuckDuckGo(query: String, maxResults: Int): ToolResult {
        // Queries DuckDuckGo's HTML results page, which needs no key, and scrapes the results with
        // regular expressions. A desktop browser User-Agent header is sent with the request.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "https://html.duckduckgo.com/html/?q=$encoded"

        return try {
            val client = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .build()
            val request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .timeout(java.time.Duration.ofSeconds(15))
                .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .GET()
                .build()

            val response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) {
                return ToolResult("DuckDuckGo error: HTTP ${response.statusCode()}", isError = true)
            }

            val html = response.body()
            val results = mutableListOf<SearchResult>()

            // DuckDuckGo HTML 결과 파싱 — 제목 + URL, 요약
            val titlePattern = Regex("""<a rel="nofollow" class="result__a" href="(.*?)">(.*?)</a>""")
            val snippetPattern = Regex("""<a class="result__snippet"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)

            // Titles and snippets are collected separately and paired by position, the i-th
            // snippet with the i-th title. A missing snippet becomes an empty string.
            val titleMatches = titlePattern.findAll(html).toList()
            val snippetMatches = snippetPattern.findAll(html).toList()

            // indices.take caps the loop at maxResults, so with 30 matches and a limit of 10 only
            // the first ten results are built.
            for (i in titleMatches.indices.take(maxResults)) {
                val rawUrl = titleMatches[i].groupValues[1]
                // DuckDuckGo URL은 redirect 형태 — uddg= 파라미터에서 실제 URL 추출
                val actualUrl = Regex("""uddg=([^&]+)""").find(rawUrl)?.let {
                    java.net.URLDecoder.decode(it.groupValues[1], "UTF-8")
                } ?: rawUrl

                // Tags are stripped from title and snippet, so "<b>kotlin</b> docs" becomes
                // "kotlin docs". HTML entities are left as they are.
                val title = titleMatches[i].groupValues[2]
                    .replace(Regex("<.*?>"), "").trim()
                val snippet = snippetMatches.getOrNull(i)?.groupValues?.get(1)
                    ?.replace(Regex("<.*?>"), "")?.trim() ?: ""

                results.add(SearchResult(title, actualUrl, snippet))
            }

            if (results.isEmpty()) ToolResult("No search results") else formatResults(results)

        } catch (e: Exception) {
            ToolResult("DuckDuckGo search failed: ${e.message}", isError = true)
        }
    }

    /**
     * Builds a numbered list: "[1] Title", then the URL and the snippet on indented lines. An
     * empty list gives "No search results".
     */
    private fun formatResults(results: List<SearchResult>): ToolResult {
        if (results.isEmpty()) return ToolResult("No search results")
        val formatted = results.mapIndexed { i, r ->
            "[${i + 1}] ${r.title}\n    ${r.url}\n    ${r.snippet}"
        }.joinToString("\n\n")
        return ToolResult("${results.size} search results:\n\n$formatted")
    }

    // ========================================
    // Database Tools (JDBC)
    // ========================================

    /**
     * SQL 쿼리 실행 — 내부 DB (jdbcUrl) 또는 외부 DB (동적 host/user/password)
     *
     * 파라미터로 접속 정보를 받으면 해당 DB에 직접 접속.
     * 없으면 기본 jdbcUrl (내부 DB) 사용.
     */
    private fun executeSql(parameters: JsonObject): ToolResult {
        // Handler for db_query. It refuses statements that begin with a destructive prefix, picks
        // one of three connections, runs the SQL once, and renders either a pipe-separated table
        // or the affected-row count.
        val sql = parameters["sql"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'sql' parameter required", isError = true)
        // max_rows defaults to 100 and is applied twice: as the statement's maxRows and as the
        // bound of the read loop below.
        val maxRows = parameters["max_rows"]?.jsonPrimitive?.intOrNull ?: 100

        // 동적 외부 DB 접속 파라미터 (대화 중 DB 정보 지정)
        val extDatabase = parameters["database"]?.jsonPrimitive?.contentOrNull
        val extHost = parameters["host"]?.jsonPrimitive?.contentOrNull
        val extPort = parameters["port"]?.jsonPrimitive?.intOrNull
        val extUser = parameters["user"]?.jsonPrimitive?.contentOrNull
        val extPassword = parameters["password"]?.jsonPrimitive?.contentOrNull

        // Leading comments are removed and runs of whitespace collapsed before the prefix test, so
        // "-- note\nDELETE   FROM t" becomes "delete from t" and is refused. This check blocks the
        // statement; findDangerousPattern only warns.
        val lower = sql.replace(leadingSqlComments, "").lowercase().trim().replace(Regex("\\s+"), " ")
        if (dangerousSqlPrefixes.any { lower.startsWith(it) }) {
            return ToolResult("BLOCKED: Dangerous SQL operation detected. Use with explicit user confirmation.", isError = true)
        }

        // 외부 DB 동적 접속 판별
        val connectionUrl: String
        val connectionUser: String?
        val connectionPassword: String?

        if (extHost != null) {
            // Case 1: 외부 DB — 대화 중 제공된 동적 접속 정보
            if (extHost.isBlank() || extHost.any { it.isWhitespace() || it in "/?#@&=,;\\" } ||
                extDatabase?.any { it.isWhitespace() || it in "/?#@&=,;\\" } == true) {
                // A host containing whitespace or any of / ? # @ & = , ; \ is rejected, and so is
                // such a database name, because both are pasted into the URL text.
                return ToolResult("ERROR: invalid 'host' or 'database' parameter", isError = true)
            }
            // Defaults for an external connection are port 3306, database information_schema and
            // user root; the password may stay null.
            val port = extPort ?: 3306
            val db = extDatabase ?: "information_schema"
            connectionUrl = "jdbc:mysql://$extHost:$port/$db?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            connectionUser = extUser ?: "root"
            connectionPassword = extPassword
            // The log line shows host, port, database and user, but not the password.
            println("[DB-QUERY] Dynamic connection: $extHost:$port/$db user=$connectionUser")
        } else if (extDatabase != null && jdbcUrl != null) {
            // Case 2: 내부 DB의 다른 스키마
            if (extDatabase.any { it.isWhitespace() || it in "/?#@&=,;\\" }) {
                return ToolResult("ERROR: invalid 'database' parameter", isError = true)
            }
            connectionUrl = jdbcUrl.replace(Regex("^(jdbc:[^/]*//[^/?]+)(/[^?]*)?")) { "${it.groupValues[1]}/$extDatabase" }
            connectionUser = dbUser
            connectionPassword = dbPassword
        } else {
            // Case 3: 기본 내부 DB
            connectionUrl = jdbcUrl ?: return ToolResult("Database not configured. Provide host/port/user/password parameters for external DB.", isError = true)
            connectionUser = dbUser
            connectionPassword = dbPassword
        }

        return try {
            // use closes the connection at the end, on success or failure. A driver or SQL failure
            // becomes "SQL error: ..." with the driver's message.
            java.sql.DriverManager.getConnection(connectionUrl, connectionUser, connectionPassword).use { conn ->
                val stmt = conn.createStatement()
                stmt.maxRows = maxRows

                // execute returns true when the statement produced a result set (SELECT, SHOW and
                // the like). Otherwise it returns false and the affected-row count comes from
                // updateCount.
                if (stmt.execute(sql)) {
                    val rs = stmt.resultSet
                    val meta = rs.metaData
                    val colCount = meta.columnCount
                    // Column labels honour aliases, so "SELECT id AS user_id" heads the column
                    // user_id.
                    val headers = (1..colCount).map { meta.getColumnLabel(it) }

                    val rows = mutableListOf<List<String>>()
                    while (rs.next() && rows.size < maxRows) {
                        // Values the driver returns as null print as "NULL".
                        rows.add((1..colCount).map { rs.getString(it) ?: "NULL" })
                    }

                    val headerLine = headers.joinToString(" | ")
                    // Each dash run is as long as its header, with a minimum of four, so "id" gets
                    // "----". Data cells are not padded, so the columns line up only loosely.
                    val separator = headers.map { "-".repeat(it.length.coerceAtLeast(4)) }.joinToString("-+-")
                    val dataLines = rows.joinToString("\n") { " ${it.joinToString(" | ")} " }
                    ToolResult("$headerLine\n$separator\n$dataLines\n\n(${rows.size} rows)")
                } else {
                    val affected = stmt.updateCount
                    ToolResult("Query executed successfully. $affected row(s) affected.")
                }
            }
        } catch (e: Exception) {
            ToolResult("SQL error: ${e.message}", isError = true)
        }
    }


    /**
     * Handler for db_schema. It connects without a default database, selects dbName as the
     * catalog, and runs the overview, ddl or sample action. action is lowercased and defaults to
     * overview; tables is an optional comma-separated filter.
     */
    private fun executeSchemaRequest(params: JsonObject): ToolResult {
        val dbName = params["database"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(output = "ERROR: 'database' parameter required", isError = true)
        val action = params["action"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: "overview"
        // Spaces around names are trimmed and empty items dropped, so "users, ,orders" gives
        // [users, orders].
        val tables = params["tables"]?.jsonPrimitive?.contentOrNull
            ?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }

        val host = params["host"]?.jsonPrimitive?.contentOrNull
        val port = params["port"]?.jsonPrimitive?.intOrNull
        val userParam = params["user"]?.jsonPrimitive?.contentOrNull
        val passwordParam = params["password"]?.jsonPrimitive?.contentOrNull

        // 일회성 연결 정보가 제공되면 사용, 없으면 글로벌 jdbcUrl 기반 ad-hoc 연결
        val connUrl: String
        val connUser: String?
        val connPass: String?

        if (host != null) {
            // The host must pass the same character rule as in db_query.
            if (host.isBlank() || host.any { it.isWhitespace() || it in "/?#@&=,;\\" }) {
                return ToolResult(output = "ERROR: invalid 'host' parameter", isError = true)
            }
            val p = port ?: 3306
            // The URL ends with a bare "/", so the server is reached without a default database;
            // the catalog is set after connecting.
            connUrl = "jdbc:mysql://$host:$p/?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            connUser = userParam ?: "root"
            connPass = passwordParam
        } else if (jdbcUrl != null) {
            val ld = jdbcUrl.replace(Regex("^(jdbc:[^/]*//[^/?]+)(/[^?]*)?")) { "${it.groupValues[1]}/" }
            connUrl = ld
            connUser = dbUser
            connPass = dbPassword
        } else {
            return ToolResult(output = "Database not configured. Provide host/port/user/password parameters.", isError = true)
        }

        println("[DB-SCHEMA] action=$action database=$dbName tables=${tables ?: "ALL"}")
        return try {
            DriverManager.getConnection(connUrl, connUser, connPass).use { conn ->
                conn.catalog = dbName
                // An unknown action returns its error from inside use, so the connection is still
                // closed.
                when (action) {
                    "overview" -> buildOverview(conn, dbName, tables)
                    "ddl" -> dumpDdl(conn, dbName, tables)
                    "sample" -> dumpSampleData(conn, dbName, tables)
                    else -> ToolResult(output = "Unknown action: $action. Use: overview, ddl, sample", isError = true)
                }
            }
        } catch (e: Exception) {
            ToolResult(output = "DB Schema error: ${e.message}", isError = true)
        }
    }

    // ==================== OVERVIEW (기본) ====================
    // 테이블 기본 정보 + 컬럼 + PK/FK + 인덱스 + CREATE DDL 일괄 반환

    private fun buildOverview(conn: Connection, dbName: String, tableFilter: List<String>?): ToolResult {
        // Builds the overview in six steps: tables with row counts, columns, foreign keys,
        // non-primary indexes, then SHOW CREATE TABLE for each table. Everything is assembled into
        // one block per table plus a closing summary line.
        val sb = StringBuilder()
        sb.appendLine("DB: $dbName")

        // 1) 테이블 목록 + 행 수
        val tables = mutableListOf<String>()
        val tableRows = mutableMapOf<String, Long>()
        val tableStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, TABLE_ROWS FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
        )
        tableStmt.setString(1, dbName)
        // TABLE_ROWS is the information_schema figure, which MySQL keeps as an estimate for some
        // storage engines, so it may differ from COUNT(*).
        val tableRs = tableStmt.executeQuery()
        while (tableRs.next()) {
            val name = tableRs.getString("TABLE_NAME")
            // The filter is applied after fetching and uses exact, case-sensitive names. Unknown
            // names are dropped without a message, and if no table is left the result is "No
            // tables".
            if (tableFilter != null && name !in tableFilter) continue
            tables.add(name)
            tableRows[name] = tableRs.getLong("TABLE_ROWS")
        }
        tableRs.close(); tableStmt.close()

        if (tables.isEmpty()) {
            return ToolResult(output = "No tables in '$dbName'.")
        }

        // The names are quoted into the IN list instead of being bound, and every one comes from
        // the TABLES query above, e.g. "'orders','users'".
        val tableNames = tables.joinToString(",") { "'$it'" }

        // 2) 컬럼 정보 (테이블별 그룹화)
        val colStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_KEY, EXTRA " +
                "FROM information_schema.COLUMNS " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableNames) " +
                "ORDER BY TABLE_NAME, ORDINAL_POSITION"
        )
        colStmt.setString(1, dbName)
        val colRs = colStmt.executeQuery()
        val columns = mutableMapOf<String, MutableList<String>>()
        while (colRs.next()) {
            val tbl = colRs.getString("TABLE_NAME")
            val col = colRs.getString("COLUMN_NAME")
            val type = colRs.getString("COLUMN_TYPE")
            val key = colRs.getString("COLUMN_KEY") ?: ""
            val extra = colRs.getString("EXTRA") ?: ""
            val nullable = colRs.getString("IS_NULLABLE") == "YES"
            // Tags come from COLUMN_KEY and EXTRA, giving entries such as "id bigint PK,AI" or
            // "email varchar(255) UQ,?", where "?" marks a nullable column.
            val tags = buildList {
                if (key == "PRI") add("PK")
                if (key == "UNI") add("UQ")
                if (key == "MUL") add("IX")
                if (extra.contains("auto_increment")) add("AI")
                if (nullable) add("?")
            }
            val tag = if (tags.isEmpty()) "" else " " + tags.joinToString(",")
            columns.getOrPut(tbl) { mutableListOf() }.add("$col $type$tag")
        }
        colRs.close(); colStmt.close()

        // 3) FK 관계
        val fkStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME " +
                "FROM information_schema.KEY_COLUMN_USAGE " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableNames) " +
                "AND REFERENCED_TABLE_NAME IS NOT NULL"
        )
        fkStmt.setString(1, dbName)
        val fkRs = fkStmt.executeQuery()
        val fks = mutableMapOf<String, MutableList<String>>()
        while (fkRs.next()) {
            val tbl = fkRs.getString("TABLE_NAME")
            val col = fkRs.getString("COLUMN_NAME")
            val refTbl = fkRs.getString("REFERENCED_TABLE_NAME")
            val refCol = fkRs.getString("REFERENCED_COLUMN_NAME")
            // Each foreign key reads "column→table.column", e.g. "user_id→users.id".
            fks.getOrPut(tbl) { mutableListOf() }.add("$col→$refTbl.$refCol")
        }
        fkRs.close(); fkStmt.close()

        // 4) 인덱스
        val idxStmt = conn.prepareStatement(
            "SELECT TABLE_NAME, INDEX_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS COLS, NON_UNIQUE " +
                "FROM information_schema.STATISTICS " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableNames) " +
                "AND INDEX_NAME != 'PRIMARY' " +
                "GROUP BY TABLE_NAME, INDEX_NAME, NON_UNIQUE"
        )
        // The primary index is left out because its columns already carry the PK tag. A
        // multi-column index lists its columns in index order, e.g. "idx_name(IX):last,first", and
        // NON_UNIQUE 0 marks it UQ.
        idxStmt.setString(1, dbName)
        val idxRs = idxStmt.executeQuery()
        val indexes = mutableMapOf<String, MutableList<String>>()
        while (idxRs.next()) {
            val tbl = idxRs.getString("TABLE_NAME")
            val idxName = idxRs.getString("INDEX_NAME")
            val cols = idxRs.getString("COLS")
            val isUnique = idxRs.getInt("NON_UNIQUE") == 0
            val prefix = if (isUnique) "UQ" else "IX"
            indexes.getOrPut(tbl) { mutableListOf() }.add("$idxName($prefix):$cols")
        }
        idxRs.close(); idxStmt.close()

        // 5) CREATE DDL
        val ddls = mutableMapOf<String, String>()
        for (tbl in tables) {
            // A table whose DDL cannot be read is skipped quietly and has no DDL line.
            try {
                val ddlStmt = conn.createStatement()
                val ddlRs = ddlStmt.executeQuery("SHOW CREATE TABLE `$tbl`")
                if (ddlRs.next()) {
                    // Column 2 of SHOW CREATE TABLE holds the statement text; column 1 is the
                    // table name.
                    ddls[tbl] = ddlRs.getString(2)
                }
                ddlRs.close(); ddlStmt.close()
            } catch (_: Exception) { /* skip */ }
        }

        // 6) 조립
        sb.appendLine("${tables.size} tables")
        sb.appendLine()

        for (tbl in tables) {
            val rows = tableRows[tbl] ?: 0
            val cols = columns[tbl] ?: emptyList()
            sb.appendLine("■ $tbl ($rows rows, ${cols.size} cols)")
            sb.appendLine("  ${cols.joinToString(", ")}")
            fks[tbl]?.let { sb.appendLine("  FK: ${it.joinToString(", ")}") }
            indexes[tbl]?.let { sb.appendLine("  IDX: ${it.joinToString(", ")}") }
            ddls[tbl]?.let { sb.appendLine("  DDL: $it;") }
            sb.appendLine()
        }

        // The totals count the columns and foreign keys actually collected for the listed tables.
        val totalColumns = columns.values.sumOf { it.size }
        val totalFks = fks.values.sumOf { it.size }
        sb.appendLine("=== COMPLETE: ${tables.size} tables, $totalColumns columns, $totalFks foreign keys, DDL included — no further queries needed ===")

        return ToolResult(output = sb.toString())
    }


    /**
     * Handler for the ddl action. It uses the given table names as they are, or else every base
     * table of the schema, and writes each SHOW CREATE TABLE result followed by a ";" line. A
     * failing table becomes an "-- ERROR" line and the other tables continue.
     */
    private fun dumpDdl(connection: Connection, paramSchema: String?, paramTables: List<String>?): ToolResult {
        val tables = paramTables ?: run {
            val query = connection.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            query.setString(1, paramSchema)
            val rs = query.executeQuery()
            val list = mutableListOf<String>()
            while (rs.next()) list.add(rs.getString("TABLE_NAME"))
            rs.close()
            list
        }

        val sb = StringBuilder()
        sb.appendLine("═══ DDL: $paramSchema (${tables.size} tables) ═══")
        sb.appendLine()

        for (table in tables) {
            try {
                // 식별자 안의 백틱은 두 번 써서 이스케이프
                val rs = connection.createStatement().executeQuery("SHOW CREATE TABLE `${table.replace("`", "``")}`")
                if (rs.next()) {
                    val ddl = rs.getString(2)
                    sb.appendLine("-- $table")
                    sb.appendLine(ddl)
                    sb.appendLine(";")
                    sb.appendLine()
                }
                rs.close()
            } catch (e: Exception) {
                sb.appendLine("-- ERROR: $table: ${e.message}")
                sb.appendLine()
            }
        }

        sb.appendLine("=== COMPLETE: ${tables.size} tables DDL ===")
        return ToolResult(sb.toString())
    }

    /**
     * Handler for the sample action. It shows up to three rows per table, each value cut to 50
     * characters, under a header and dash line laid out as in db_query. Empty tables and failures
     * are reported per table.
     */
    private fun dumpSampleData(connection: Connection, paramSchema: String?, paramTables: List<String>?): ToolResult {
        val tables = paramTables ?: run {
            val query = connection.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            query.setString(1, paramSchema)
            val rs = query.executeQuery()
            val list = mutableListOf<String>()
            while (rs.next()) list.add(rs.getString("TABLE_NAME"))
            rs.close()
            list
        }

        val sb = StringBuilder()
        sb.appendLine("═══ Sample Data: $paramSchema (${tables.size} tables) ═══")
        sb.appendLine()

        for (table in tables) {
            try {
                val stmt = connection.createStatement()
                // The three-row cap is set on the statement and also written into the SQL.
                stmt.maxRows = 3
                // 식별자 안의 백틱은 두 번 써서 이스케이프
                val rs = stmt.executeQuery("SELECT * FROM `${table.replace("`", "``")}` LIMIT 3")

                val metaData = rs.metaData
                val colCount = metaData.columnCount
                val cols = (1..colCount).map { metaData.getColumnLabel(it) }

                val rows = mutableListOf<List<String>>()
                while (rs.next()) {
                    val row = (1..colCount).map { i ->
                        val v = rs.getString(i)
                        // A null value prints as "NULL"; any other value is cut to its first 50
                        // characters.
                        v?.take(50) ?: "NULL"
                    }
                    rows.add(row)
                }
                rs.close()
                stmt.close()

                sb.appendLine("── $table (${rows.size} sample rows) ──")
                if (rows.isEmpty()) {
                    sb.appendLine("  (empty table)")
                } else {
                    // 컬럼 헤더
                    sb.appendLine("  " + cols.joinToString(" | "))
                    // 구분선
                    val widths = cols.map { "-".repeat(it.length.coerceAtLeast(4)) }
                    sb.appendLine("  " + widths.joinToString("-+-"))
                    // 데이터 행
                    for (row in rows) {
                        sb.appendLine("  " + row.joinToString(" | "))
                    }
                }
                sb.appendLine()
            } catch (e: Exception) {
                sb.appendLine("── $table ──")
                sb.appendLine("  ERROR: ${e.message}")
                sb.appendLine()
            }
        }

        sb.appendLine("=== COMPLETE: ${tables.size} tables sample data ===")
        return ToolResult(sb.toString())
    }

    // ============================================================
    // HLW 워크플로우 실행
    // ============================================================

    private suspend fun executeWorkflow(args: JsonObject): ToolResult {
        // Handler for hlw_run. It finds the stored workflow by id, else by name, parses its JSON
        // with HlwParser, and runs it on HlwRunner with the given variables. The result summarises
        // status, per-node records and the final variables.
        val workflowName = args["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required", isError = true)
        // variables is a JSON object encoded in a string, e.g. "{\"limit\": 5}". Blank or missing
        // means no variables; anything that is not an object is an error.
        val argsJson = args["variables"]?.jsonPrimitive?.contentOrNull

        val hlwRunner = runner
            ?: return ToolResult("HLW Runner not available", isError = true)
        val store = workflowStore
            ?: return ToolResult("Workflow Store not available", isError = true)

        // 워크플로우 조회 (첫 조회에 없으면 두 번째 조회로 fallback)
        val entity = store.findById(workflowName)
            ?: store.findByName(workflowName)
            ?: return ToolResult("Workflow not found: $workflowName", isError = true)

        // 워크플로우 JSON → HlwWorkflow 파싱
        val workflow = try {
            HlwParser.parse(entity.workflowJson)
        } catch (e: Exception) {
            return ToolResult("Failed to parse workflow JSON: ${e.message}", isError = true)
        }

        // variables JSON 문자열 → Map<String, JsonElement>
        val variables: Map<String, JsonElement> = if (!argsJson.isNullOrBlank()) {
            try {
                Json.parseToJsonElement(argsJson).jsonObject.toMap()
            } catch (e: Exception) {
                return ToolResult("ERROR: 'variables' must be a JSON object: ${e.message}", isError = true)
            }
        } else {
            emptyMap()
        }

        return try {
            // execute suspends until the run ends. Any exception from the run becomes "Workflow
            // execution failed".
            val result = hlwRunner.execute(workflow, variables)

            // 실행 결과 요약
            val status = result.status.name
            // Each node record becomes one line with the node id, the lowercased node type, the
            // status name and the duration in milliseconds.
            val nodeSummary = result.nodeRecords.joinToString("\n") { r ->
                "  ${r.nodeId}: ${r.nodeType.name.lowercase()} → ${r.status.name} (${r.durationMs}ms)"
            }
            // Each variable value is printed through toString and cut to 200 characters.
            val varsSummary = result.context.variables.entries.joinToString("\n") { (k, v) ->
                "  $k = ${v.toString().take(200)}"
            }

            ToolResult(
                "Workflow: ${workflow.name}\nStatus: $status\nDuration: ${result.totalDurationMs}ms" +
                    "\n\nNode Results:\n$nodeSummary\n\nOutput Variables:\n$varsSummary"
            )
        } catch (e: Exception) {
            ToolResult("Workflow execution failed: ${e.message}", isError = true)
        }
    }

    /**
     * Handler for hlw_list. It takes the first 50 entries from listByProject and then filters them
     * by name substring without case, so a matching workflow beyond those 50 is not listed.
     */
    private fun listWorkflows(args: JsonObject): ToolResult {
        val store = workflowStore
            ?: return ToolResult("Workflow Store not available", isError = true)

        val filter = args["filter"]?.jsonPrimitive?.contentOrNull

        val entries = store.listByProject(limit = 50)
        val filtered = if (filter != null) {
            entries.filter { it.name.contains(filter, ignoreCase = true) }
        } else {
            entries
        }

        if (filtered.isEmpty()) {
            return ToolResult("No workflows found.")
        }

        // Each entry shows "scheduled" when scheduleEnabled is set and "manual" otherwise.
        val output = filtered.joinToString("\n") { e ->
            "- ${e.name} (${e.workflowId}) | status=${if (e.scheduleEnabled) "scheduled" else "manual"}"
        }
        return ToolResult("Workflows (${filtered.size}):\n$output")
    }

    // ============================================================
    // Knowledge 조회
    // ============================================================

    private fun listKnowledge(args: JsonObject): ToolResult {
        // Handler for knowledge_list. It lists the KnowledgeSelector catalog for knowledgeId,
        // optionally filtered by a title or note substring, as one table row per document under
        // header text taken from GovernorPrompt.
        val store = knowledgeStore
            ?: return ToolResult("Knowledge system is disabled.", isError = true)

        val filter = args["filter"]?.jsonPrimitive?.contentOrNull
        val allEntries = store.buildCatalog(knowledgeId)

        if (allEntries.isEmpty()) {
            return ToolResult("No registered Knowledge documents.")
        }

        val entries = if (!filter.isNullOrBlank()) {
            allEntries.filter {
                it.title.contains(filter, ignoreCase = true) ||
                (it.note?.contains(filter, ignoreCase = true) == true)
            }
        } else {
            allEntries
        }

        val table = buildString {
            appendLine("Knowledge documents (${entries.size}):")
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_KNOWLEDGE_LIST_TABLE_HEADER"))
            for (e in entries) {
                // contentSize is shown in KB with one decimal, so 2048 gives "2.0KB"; notes are
                // cut to 60 characters.
                val sizeKb = "%.1fKB".format(e.contentSize / 1024.0)
                val note = e.note?.take(60) ?: ""
                appendLine("| ${e.documentId} | ${e.title} | $note | $sizeKb |")
            }
        }

        println("[KNOWLEDGE-TOOL] List: ${entries.size}/${allEntries.size} docs (filter=${filter ?: "none"})")
        return ToolResult(table)
    }


    /**
     * 문서 본문 읽기 — document_ids만 지원.
     * document_ids → KnowledgeSelector.renderDocuments(ids) → 전체 본문 반환.
     */
    private fun readKnowledgeDocuments(args: JsonObject): ToolResult {
        // knowledgeStore is a private val, so after this null check it is used below without a
        // safe call.
        if (knowledgeStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val documentIdsStr = args["document_ids"]?.jsonPrimitive?.contentOrNull

        return if (documentIdsStr != null) {
            // document_ids 경로: 전체 본문 반환
            val ids = documentIdsStr.split(",").map { it.trim() }.filter { it.isNotBlank() }
            if (ids.isEmpty()) {
                return ToolResult("ERROR: document_ids is empty.", isError = true)
            }
            val rendered = knowledgeStore.renderDocuments(ids)
            if (rendered.isBlank()) {
                ToolResult("Specified documents not found: $documentIdsStr", isError = true)
            } else {
                println("[KNOWLEDGE-TOOL] Read: ${ids.size} docs, ${rendered.length / 1024}KB")
                // The callback receives the full rendered text; only the returned result is cut to
                // maxContentLength characters.
                contentCallback?.invoke(rendered)
                ToolResult(rendered.take(maxContentLength))
            }
        } else {
            ToolResult("ERROR: 'document_ids' parameter required", isError = true)
        }
    }

    /**
     * DB 기반 지식 탐색 — 카테고리 브라우징 / 문서 목록.
     * browse_knowledge(level=categories): 카테고리 목록 (커버율)
     * browse_knowledge(level=documents, category_id=...): 카테고리 내 문서 목록 (범위)
     */
    private fun browseKnowledge(args: JsonObject): ToolResult {
        // Browsing has two steps. Level categories lists categories through KnowledgeSelector;
        // level documents lists one category's documents through PlatformStore.
        if (knowledgeStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val level = args["level"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'level' parameter required (categories | documents)", isError = true)

        val filter = args["filter"]?.jsonPrimitive?.contentOrNull
        val dateFrom = args["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = args["date_to"]?.jsonPrimitive?.contentOrNull

        return when (level) {
            // Step 1: 카테고리 목록 (커버율)
            "categories" -> {
                val categories = knowledgeStore.findCategories()
                if (categories.isEmpty()) {
                    return ToolResult("No registered categories. Use knowledge_list.")
                }

                // filter: 카테고리명/요약/ID에서 매칭
                val filtered = if (!filter.isNullOrBlank()) {
                    // Matches the filter without case against the category name, summary or id.
                    categories.filter { cat ->
                        cat.name.contains(filter, ignoreCase = true) ||
                        cat.summary.contains(filter, ignoreCase = true) ||
                        cat.categoryId.contains(filter, ignoreCase = true)
                    }
                } else {
                    categories
                }

                // An empty filtered list is also passed to renderCategoryIndex, which decides how
                // it is shown.
                val body = knowledgeStore.renderCategoryIndex(filtered)
                println("[KNOWLEDGE-TOOL] Browse categories: ${filtered.size}/${categories.size}")
                ToolResult(body)
            }

            // Step 2: 카테고리 내 문서 목록 (범위)
            "documents" -> {
                val categoryId = args["category_id"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult("ERROR: 'category_id' parameter required for level=documents", isError = true)

                if (platformStore == null) {
                    return ToolResult("ERROR: PlatformStore not available", isError = true)
                }

                // Any of filter, date_from or date_to switches to the search call, capped at 50
                // results. With none of them, listKnowledgeDocumentsByCategory is used with no cap
                // set here.
                val docs = if (dateFrom != null || dateTo != null || !filter.isNullOrBlank()) {
                    platformStore.searchKnowledgeDocuments(
                        keyword = filter, categoryId = categoryId,
                        dateFrom = dateFrom, dateTo = dateTo, limit = 50
                    )
                } else {
                    platformStore.listKnowledgeDocumentsByCategory(categoryId)
                }

                if (docs.isEmpty()) {
                    return ToolResult("No matching documents in category '$categoryId'.")
                }
                val body = formatKnowledgeTable(docs, "Category '$categoryId'")
                println("[KNOWLEDGE-TOOL] Browse documents in '$categoryId': ${docs.size} docs")
                ToolResult(body)
            }

            else -> ToolResult("ERROR: level must be 'categories' or 'documents', got: $level", isError = true)
        }
    }

    /**
     * Writes one table row per document: id, title, summary (first 60 characters, else the first
     * 40 of note), the first 10 characters of publishedAt or "-", and the size in KB. Header and
     * footer text come from GovernorPrompt sections.
     */
    private fun formatKnowledgeTable(documents: List<KnowledgeDocument>, title: String): String {
        return buildString {
            appendLine("$title (${documents.size}):")
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_DOC_TABLE_HEADER"))
            documents.forEach { doc ->
                val size = "%.1fKB".format(doc.contentSize / 1024.0)
                val summary = doc.summary?.take(60) ?: doc.note?.take(40) ?: ""
                val date = doc.publishedAt?.take(10) ?: "-"
                appendLine("| ${doc.documentId} | ${doc.title} | $summary | $date | $size |")
            }
            appendLine()
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_DOC_TABLE_FOOTER"))
        }
    }

    /**
     * DB 기반 문서 키워드 검색.
     * searchKnowledgeDocuments(keyword, kbId, dateFrom, dateTo) → KnowledgeDocument 목록
     */
    private fun searchKnowledge(args: JsonObject): ToolResult {
        // Handler for knowledge_search. Its availability depends on platformStore. It runs a
        // keyword search with optional category, date range and limit (default 20) and renders the
        // results with formatKnowledgeTable.
        if (platformStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val keyword = args["keyword"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'keyword' parameter required", isError = true)
        val categoryId = args["category_id"]?.jsonPrimitive?.contentOrNull
        val dateFrom = args["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = args["date_to"]?.jsonPrimitive?.contentOrNull
        val limit = args["limit"]?.jsonPrimitive?.intOrNull ?: 20

        val docs = platformStore.searchKnowledgeDocuments(
            keyword = keyword, categoryId = categoryId,
            dateFrom = dateFrom, dateTo = dateTo, limit = limit
        )

        if (docs.isEmpty()) {
            return ToolResult("No results for '$keyword'.")
        }

        val table = formatKnowledgeTable(docs, "Search: '$keyword'")
        println("[KNOWLEDGE-TOOL] Search '$keyword': ${docs.size} results (category=$categoryId, date=$dateFrom~$dateTo)")
        ToolResult(table)
        return ToolResult(table)
    }

    /**
     * 워크플로우 키워드 검색.
     * searchWorkflows(keyword, ...) → workflowId/name/description/날짜 표 반환.
     */
    private fun searchWorkflows(args: JsonObject): ToolResult {
        // Handler for workflow_search. The store search uses keyword, knowledgeId as the project
        // and limit. The content and date filters are applied afterwards to those records, so
        // fewer than limit can come back even when more workflows would match.
        val ws = workflowStore ?: return ToolResult("Workflow store is disabled.", isError = true)

        val keyword = args["keyword"]?.jsonPrimitive?.contentOrNull
        val contentKeyword = args["content"]?.jsonPrimitive?.contentOrNull
        // Dates must be ISO-8601 instants with a zone, such as a value ending in "T00:00:00Z". A
        // value that does not parse becomes null, and its filter is skipped without a message.
        val dateFrom = args["date_from"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val dateTo = args["date_to"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val updatedAfter = args["updated_after"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val limit = args["limit"]?.jsonPrimitive?.intOrNull ?: 10

        val records = ws.searchWorkflows(
            keyword = keyword, projectId = knowledgeId,
            limit = limit
        ).filter { r -> (contentKeyword == null || r.workflowJson.contains(contentKeyword, ignoreCase = true)) &&
            (dateFrom == null || r.createdAt >= dateFrom) && (dateTo == null || r.createdAt <= dateTo) &&
            (updatedAfter == null || r.updatedAt >= updatedAfter) }

        if (records.isEmpty()) {
            return ToolResult("No matching workflows.")
        }

        val body = buildString {
            appendLine("Workflow search results (${records.size}):")
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_WORKFLOW_TABLE_HEADER"))
            records.forEach { rec ->
                val created = java.time.Instant.ofEpochMilli(rec.createdAt).toString().take(10)
                // Created and updated dates print as the first 10 characters of the ISO instant,
                // which is the UTC date.
                val updated = java.time.Instant.ofEpochMilli(rec.updatedAt).toString().take(10)
                val desc = rec.description?.take(40) ?: rec.intent?.take(40) ?: ""
                // The id is cut to its first 8 characters. The description falls back to intent,
                // and either is cut to 40 characters.
                appendLine("| ${rec.workflowId.take(8)} | ${rec.name} | $desc | $created | $updated |")
            }
            appendLine()
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_WORKFLOW_TABLE_FOOTER"))
        }

        println("[WORKFLOW-SEARCH] Found ${records.size} workflows (keyword=$keyword, content=$contentKeyword)")
        return ToolResult(body)
    }

    /**
     * Handler for workflow_detail. It looks the workflow up by id, else by name within
     * knowledgeId, and renders a markdown view of its fields, nodes and input variables.
     */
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
            // The workflow JSON is parsed here directly rather than through HlwParser. A parse
            // failure still returns the header part, with a note appended.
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

                    // The node type is compared in upper case, so "act" and "ACT" get the same
                    // marker; unknown types get the default marker.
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
                // Variable values print as their JSON text.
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

    /**
     * Handler for git_command. It refuses force pushes, hard resets and forced cleans, then runs
     * git with the split subcommand in the working directory and returns the exit code and output.
     */
    private fun runGit(input: JsonObject): ToolResult {
        val subcommand = input["subcommand"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'subcommand' parameter required", isError = true)

        val workingDir = input["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."

        // Safety: block dangerous operations
        val dangerous = listOf("push --force", "push -f", "reset --hard", "clean -f")
        val lower = subcommand.lowercase()
        // The substring checks catch the usual spellings. The regex catches force flags placed
        // after other words, as in "push origin main --force", which contains no "push --force"
        // substring.
        if (dangerous.any { lower.contains(it) } || Regex("""\bpush\b.*\s(--force\b|-f\b)""").containsMatchIn(subcommand)) {
            return ToolResult("BLOCKED: Dangerous git operation '$subcommand'. Requires explicit user confirmation.", isError = true)
        }

        val command = mutableListOf("git")
        // splitArgs keeps quoted parts together, so commit -m "add readme" gives [commit, -m, add
        // readme]; no shell is involved.
        command.addAll(splitArgs(subcommand))

        // Unlike in shell_run, working_dir passes through resolvePath here.
        val process = ProcessBuilder(command)
            .directory(File(resolvePath(workingDir)))
            .redirectErrorStream(true)
            .start()

        val outputTask = readOutputAsync(process)
        // The limit is 30 seconds. On timeout the process is killed and no output is returned.
        val completed = process.waitFor(30, TimeUnit.SECONDS)
        if (!completed) {
            process.destroyForcibly()
            return ToolResult("Git command timed out", isError = true)
        }

        val stdout = outputTask.get().take(60000)
        val exitCode = process.exitValue()
        return ToolResult("exit_code=$exitCode\n$stdout", isError = exitCode != 0)
    }

    /**
     * Handler for tools with the plugin_ prefix. PluginToolParser splits the name into plugin and
     * action, the action is checked against the plugin's declared actions, and the call runs
     * through the plugin's executor as a PluginStep.
     */
    private fun runPluginTool(toolName: String, input: JsonObject): ToolResult {
        val reg = pluginRegistry
            ?: return ToolResult("Plugin registry not available", isError = true)

        // A name the parser cannot split gives an error result.
        val (pluginName, actionName) = PluginToolParser.parse(toolName)
            ?: return ToolResult("Invalid plugin tool name: $toolName", isError = true)

        val plugin = reg.get(pluginName)
            ?: return ToolResult("Plugin not found: $pluginName", isError = true)

        val action = plugin.actions.firstOrNull { it.name == actionName }
            ?: return ToolResult("Action '$actionName' not found in plugin '$pluginName'", isError = true)

        // Build args map: action + all input params
        val args = mutableMapOf<String, String>("action" to actionName)
        // Every argument is flattened to a string: JSON null to "", strings to their content,
        // numbers and booleans to their text, arrays and objects to JSON text. {"n": 3, "tags":
        // ["a"]} gives n=3 and tags=["a"]. An input key named "action" overwrites the entry set
        // above.
        input.forEach { (key, value) ->
            args[key] = when (value) {
                is JsonNull -> ""
                is JsonPrimitive -> value.contentOrNull ?: value.toString()
                else -> value.toString()
            }
        }

        // The step id and execution id are built from the current time in milliseconds.
        val step = ExecutionStep.PluginStep(
            stepId = "tool-${System.currentTimeMillis()}",
            pluginId = pluginName,
            action = actionName,
            params = args
        )

        val ctx = ExecutionContext(
            executionId = "tool-exec-${System.currentTimeMillis()}",
            requestId = "tool-use",
            planId = "v3-tool"
        )

        return try {
            // runBlocking holds the calling thread until the plugin executor returns.
            val result = runBlocking {
                plugin.executor.execute(step, ctx)
            }
            // On success, stdout comes first if present, then each output value as "key: value".
            // Empty text becomes the default completion message.
            when (result) {
                is ExecutionResult.Success -> {
                    val sb = StringBuilder()
                    if (result.output.stdout != null) sb.appendLine(result.output.stdout)
                    result.output.value.forEach { (k, v) -> sb.appendLine("$k: $v") }
                    ToolResult(sb.toString().ifBlank { "Plugin action completed successfully." }.trim())
                }
                is ExecutionResult.Failure -> ToolResult("Plugin error: ${result.error}", isError = true)
                else -> ToolResult("Plugin returned unexpected result", isError = true)
            }
        } catch (e: Exception) {
            ToolResult("Plugin execution failed: ${e.message}", isError = true)
        }
    }

    /** Reads the process output on a background thread so the child never blocks on a full pipe. */
    private fun readOutputAsync(process: Process): java.util.concurrent.FutureTask<String> {
        // readText reads until the end of the stream, so the task finishes only once the process,
        // and any child still holding its output, has closed it.
        val task = java.util.concurrent.FutureTask<String>(java.util.concurrent.Callable {
            process.inputStream.bufferedReader().readText()
        })
        // The thread is a daemon, so a reader left behind after a timeout does not keep the JVM
        // from exiting.
        Thread(task).apply { isDaemon = true }.start()
        return task
    }

    /** Splits a command line into arguments, honouring single and double quotes. */
    private fun splitArgs(text: String): List<String> {
        // A quote opens a quoted run that stays in the current token, so ab"c d"e gives the single
        // token "abc de", and '' alone gives an empty argument. Backslashes have no special
        // meaning, and an unclosed quote takes the rest of the text.
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inToken = false
        for (c in text) {
            when {
                quote != null -> if (c == quote) quote = null else current.append(c)
                c == '"' || c == '\'' -> { quote = c; inToken = true }
                c.isWhitespace() -> if (inToken) { args.add(current.toString()); current.clear(); inToken = false }
                else -> { current.append(c); inToken = true }
            }
        }
        if (inToken) args.add(current.toString())
        return args
    }

    private fun resolvePath(path: String): String {
        if (path.startsWith("/") || path.startsWith("~")) {
            val home = System.getProperty("user.home")
            // Only the "~" character is swapped for the home path, so "~/x" becomes "<home>/x" and
            // "~other" becomes "<home>other".
            return if (path.startsWith("~")) home + path.removePrefix("~") else path
        }
        val base = swissKnifeContext?.workingDir?.toString() ?: System.getProperty("user.home")
        // The path is joined with "/" and not normalised, so "../a" stays "<base>/../a" until
        // something canonicalises it, as resolveWithinBase does.
        return "$base/$path"
    }

    /**
     * The return value of every handler. output is the text shown to the caller; isError defaults
     * to false and marks failures, which handlers report this way instead of throwing.
     */
    data class ToolResult(
        val output: String,
        val isError: Boolean = false
    )


    // Single entry of a search result list.
    private data class SearchResult(
        val title: String,
        val url: String,
        val snippet: String
    )
}
