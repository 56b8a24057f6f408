/*
 * Drives an LLM through a ReAct loop to repair a failing build. Each reply is parsed into a tool
 * call, a final answer or a parse error. Tool calls read, search or overwrite entries in the
 * caller's mutable file map, which is shared across all turns. runBuild first mirrors that map
 * onto disk under workDir and then runs the build command through the blueprint runner. The
 * conversation list collects the prompt, every reply and every observation, and it is cut back to
 * maxChars before each LLM call.
 */
package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintMetadata
import io.soltemex.blueprint.BlueprintResult
import io.soltemex.blueprint.BlueprintRunner
import io.soltemex.blueprint.BlueprintStep
import io.soltemex.blueprint.BlueprintStepType
import io.soltemex.blueprint.SpecSnapshot
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.CodeGenHelpers.SourceFile as FileEntry
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger

/**
 * ## FixAgent — ReAct-based build error fixer
 *
 * Runs a ReAct loop using 5 tools:
 * - **readFile** — read source files from the in-memory file set
 * - **writeFile** — overwrite a file (full content replacement)
 * - **runBuild** — run the build command and get summarized output
 * - **listFiles** — show all files in the project
 * - **searchCode** — find patterns in source code (regex supported)
 *
 * The agent understands the error, explores relevant files, makes targeted
 * fixes, and verifies via build — all in one continuous ReAct loop.
 */
class FixAgent(
    private val provider: LlmProvider,
    private val model: String?,
    private val blueprintRunner: BlueprintRunner?,
    private val workDir: String,
    private val buildCommand: String,
    private val maxTurns: Int = 15,
    private val maxChars: Int = 30_000,
    private val log: Logger,
) {

    companion object {
        /**
         * Shared parser for ACTION_INPUT, using the lenient settings from jsonConfig at the end of
         * the file.
         */
        private val json = Json { jsonConfig() }

        /**
         * Reads one LLM reply. Returns the first of FinalAnswer, ToolCall or ParseError that
         * applies, so a missing marker or bad JSON becomes a value and is never thrown.
         */
        internal fun parse(text: String): ReActParsed {
            val lines = text.lines()

            // FINAL_ANSWER is checked before ACTION, so a reply that contains both ends the loop.
            // For example, "ACTION: runBuild ... FINAL_ANSWER: DONE" parses as
            // FinalAnswer("DONE").
            val finalIdx = lines.indexOfFirst { it.trimStart().startsWith("FINAL_ANSWER:") }
            if (finalIdx >= 0) {
                val summary = lines[finalIdx].substringAfter("FINAL_ANSWER:").trim()
                return ReActParsed.FinalAnswer(summary)
            }

            // Only the first ACTION line counts, so any later tool calls in the same reply are
            // ignored.
            val actionIdx = lines.indexOfFirst { it.trimStart().startsWith("ACTION:") }
            if (actionIdx < 0) {
                return ReActParsed.ParseError("No ACTION: or FINAL_ANSWER: marker found in response")
            }
            val tool = lines[actionIdx].substringAfter("ACTION:").trim()
            if (tool.isBlank()) {
                return ReActParsed.ParseError("ACTION: marker found but tool name is empty")
            }

            // The first ACTION_INPUT line in the whole reply is used, whatever its position
            // relative to ACTION.
            val inputIdx = lines.indexOfFirst { it.trimStart().startsWith("ACTION_INPUT:") }
            if (inputIdx < 0) {
                return ReActParsed.ParseError("ACTION: found but no ACTION_INPUT: marker")
            }

            val inputLines = mutableListOf<String>()
            val firstInline = lines[inputIdx].substringAfter("ACTION_INPUT:").trim()
            if (firstInline.isNotBlank()) {
                inputLines.add(firstInline)
            }
            // Input may span several lines and runs until the next THOUGHT, OBSERVATION, ACTION or
            // FINAL_ANSWER marker. This lets the JSON for a multi-line writeFile content arrive
            // unbroken.
            for (i in (inputIdx + 1) until lines.size) {
                val trimmed = lines[i].trimStart()
                if (trimmed.startsWith("THOUGHT:") || trimmed.startsWith("OBSERVATION:") ||
                    trimmed.startsWith("ACTION:") || trimmed.startsWith("FINAL_ANSWER:")
                ) break
                inputLines.add(lines[i])
            }

            // Strips a Markdown code fence. For example, "```json\n{\"path\":\"a\"}\n```" becomes
            // {"path":"a"}.
            val rawInput = inputLines.joinToString("\n").trim()
                .removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
            if (rawInput.isBlank()) {
                return ReActParsed.ParseError("ACTION_INPUT is empty")
            }

            // Only a top-level JSON object is accepted. An array such as [1] gives a ParseError
            // that names its JsonArray class.
            return try {
                val parsed = json.parseToJsonElement(rawInput)
                if (parsed is JsonObject) {
                    ReActParsed.ToolCall(tool, parsed)
                } else {
                    ReActParsed.ParseError("ACTION_INPUT must be a JSON object, got: ${parsed::class.simpleName}")
                }
            } catch (e: Exception) {
                ReActParsed.ParseError("Failed to parse ACTION_INPUT as JSON: ${e.message}")
            }
        }
    }

    // ─────────────────────────────────────────
    // ReAct Parser
    // ─────────────────────────────────────────

    internal sealed class ReActParsed {
        /**
         * One variant per outcome of parse. runFix branches on these three exhaustively.
         */
        data class ToolCall(val tool: String, val input: JsonObject) : ReActParsed()
        data class FinalAnswer(val summary: String) : ReActParsed()
        data class ParseError(val message: String) : ReActParsed()
    }

    // ─────────────────────────────────────────
    // Result
    // ─────────────────────────────────────────

    data class FixResult(
        val success: Boolean,
        val files: Map<String, FileEntry>,
        val turnsUsed: Int,
        val buildPassed: Boolean,
    )

    // ─────────────────────────────────────────
    // Main Entry
    // ─────────────────────────────────────────

    /**
     * Run the ReAct fix loop.
     *
     * @param files Mutable map of project files (mutated as writeFile is called)
     * @param analysis Structured analysis of the build error
     * @param task Original task description
     * @return [FixResult] with modified files and build status
     */
    suspend fun runFix(
        files: MutableMap<String, FileEntry>,
        analysis: BuildErrorAnalysis,
        task: String,
    ): FixResult {
        /**
         * The file list is sorted so the initial prompt lists paths in a stable order.
         */
        val systemPrompt = GovernorPrompt.fixSystemPrompt()
        val initialUserPrompt = GovernorPrompt.fixUserPrompt(analysis, task, files.keys.sorted())

        /**
         * The initial prompt must stay at index 0, because buildConversationText always keeps the
         * first entry as its head.
         */
        val conversation = mutableListOf(initialUserPrompt)
        var turnsUsed = 0
        var consecutiveParseErrors = 0
        var writesPerformed = false

        /**
         * Each turn makes exactly one LLM call. turnsUsed records the last turn started, including
         * the turn that returns.
         */
        for (turn in 1..maxTurns) {
            turnsUsed = turn

            val userContent = buildConversationText(conversation)
            // A null model falls back to the provider's default.
            val request = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = userContent,
                model = model ?: provider.defaultModel,
                maxTokens = 16_384,
                systemPrompt = systemPrompt,
                timeoutMs = 600_000,
            )

            // CancellationException is rethrown so coroutine cancellation propagates. Any other
            // failure leaves the loop and produces the unsuccessful maxTurns result.
            val response = try {
                provider.call(request)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("[FixAgent] LLM call failed on turn {}: {}", turn, e.message)
                break
            }

            val text = response.content.trim()
            // The reply is appended before its observation, so the transcript alternates model
            // text and tool output.
            conversation += text

            when (val parsed = parse(text)) {
                is ReActParsed.ToolCall -> {
                    // Resetting here means only back-to-back parse errors count toward the abort
                    // limit.
                    consecutiveParseErrors = 0
                    // writeFile changes the caller's map in place, so every change survives even
                    // when the run fails.
                    val observation = executeToolSuspend(parsed.tool, parsed.input, files)
                    conversation += "OBSERVATION: $observation"
                    log.info("[FixAgent] Turn {}: {} → {} chars", turn, parsed.tool, observation.length)

                    // Track when writeFile occurs
                    if (parsed.tool == "writeFile") {
                        writesPerformed = true
                    }

                    // Early exit when a runBuild observation reports success
                    if (parsed.tool == "runBuild" && observation.contains("BUILD SUCCESSFUL")) {
                        log.info("[FixAgent] Build succeeded on turn {}", turn)
                        // The check is a plain substring test on the observation text, which
                        // runBuild begins with "BUILD SUCCESSFUL" only when the blueprint result
                        // reports success.
                        return FixResult(
                            success = true,
                            files = files,
                            turnsUsed = turnsUsed,
                            buildPassed = true,
                        )
                    }
                }
                is ReActParsed.FinalAnswer -> {
                    log.info("[FixAgent] Final answer on turn {}: {}", turn, parsed.summary)
                    // If no writeFile was ever performed, don't trust "DONE" — skip build verification
                    if (!writesPerformed) {
                        log.warn("[FixAgent] FINAL_ANSWER without any writeFile — skipping build verification")
                        return FixResult(
                            success = false,
                            files = files,
                            turnsUsed = turnsUsed,
                            buildPassed = false,
                        )
                    }
                    // Final build verification before accepting DONE
                    val finalBuild = runBuildAndCheck(files)
                    // success is true whenever writes happened and the model declared it was done.
                    // buildPassed separately carries the outcome of the verification build.
                    return FixResult(
                        success = true,
                        files = files,
                        turnsUsed = turnsUsed,
                        buildPassed = finalBuild,
                    )
                }
                is ReActParsed.ParseError -> {
                    // For example, error, tool call, error leaves the counter at 1, while error
                    // followed by error reaches 2 and aborts.
                    consecutiveParseErrors++
                    // Only abort after 2 consecutive parse errors
                    if (consecutiveParseErrors >= 2) {
                        log.warn("[FixAgent] {} consecutive parse errors — aborting", consecutiveParseErrors)
                        return FixResult(
                            success = false,
                            files = files,
                            turnsUsed = turnsUsed,
                            buildPassed = false,
                        )
                    }
                    // The format reminder is fed back as an observation, so the model sees it on
                    // the next turn.
                    conversation += "OBSERVATION: ERROR — Could not parse your response. ${parsed.message}\n" +
                        "You MUST use this exact format:\nTHOUGHT: <reasoning>\nACTION: <toolName>\nACTION_INPUT: <JSON>\n\n" +
                        "Or to finish: FINAL_ANSWER: DONE"
                    log.warn("[FixAgent] Parse error on turn {}: {}", turn, parsed.message)
                }
            }

            // Stop after the last turn.
            if (turn == maxTurns) break
        }

        /**
         * This is also reached after a failed LLM call breaks the loop early.
         */
        log.warn("[FixAgent] Reached maxTurns ({})", maxTurns)
        return FixResult(
            success = false,
            files = files,
            turnsUsed = turnsUsed,
            buildPassed = false,
        )
    }

    // ─────────────────────────────────────────
    // Context Builder (token control)
    // ─────────────────────────────────────────

    private fun buildConversationText(conversation: List<String>): String {
        // Entries are joined with blank lines. If the joined text fits within maxChars, it is sent
        // unchanged.
        val full = conversation.joinToString("\n\n")
        if (full.length <= maxChars) return full

        // Keep: initial prompt + omission note + last 10 messages
        val head = conversation.firstOrNull() ?: ""
        // The tail never includes the head. With 25 entries this keeps the first entry plus the
        // last 10; with 5 entries it keeps the first plus the last 4. The result is not cut
        // further, even if it is still longer than maxChars.
        val tail = conversation.takeLast(minOf(10, conversation.size - 1))

        return buildString {
            append(head)
            append("\n\n")
            // A fixed note from the prompt sections marks where the middle of the conversation was
            // dropped.
            append(GovernorPrompt.section("governor-sections", "FA_CONTEXT_OMITTED"))
            append("\n\n")
            tail.forEach { append(it); append("\n\n") }
        }
    }

    // ─────────────────────────────────────────
    // Tool Dispatch
    // ─────────────────────────────────────────

    /** Synchronous tool execution (for non-runBuild tools). */
    internal fun executeTool(tool: String, input: JsonObject, files: MutableMap<String, FileEntry>): String =
        when (tool) {
            "readFile" -> readFile(input, files)
            "writeFile" -> writeFile(input, files)
            "listFiles" -> listFiles(files)
            "searchCode" -> searchCode(input, files)
            "runBuild" -> "ERROR: runBuild must be called via suspend function"
            else -> "ERROR: Unknown tool '$tool'. Available: readFile, writeFile, runBuild, listFiles, searchCode"
        }

    /**
     * Suspend tool execution that supports runBuild.
     * Called during the ReAct loop.
     */
    internal suspend fun executeToolSuspend(
        tool: String,
        input: JsonObject,
        files: MutableMap<String, FileEntry>,
    ): String = when (tool) {
        "readFile" -> readFile(input, files)
        "writeFile" -> writeFile(input, files)
        "listFiles" -> listFiles(files)
        "searchCode" -> searchCode(input, files)
        "runBuild" -> runBuild(files)
        else -> "ERROR: Unknown tool '$tool'. Available: readFile, writeFile, runBuild, listFiles, searchCode"
    }

    // ─────────────────────────────────────────
    // Tool: readFile
    // ─────────────────────────────────────────

    private fun readFile(input: JsonObject, files: Map<String, FileEntry>): String {
        // Missing parameters come back as error text, which the loop passes to the model as an
        // observation.
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return "ERROR: Missing 'path' parameter"

        // The lookup needs an exact key match; paths are not normalised, so "./src/A.kt" and
        // "src/A.kt" are different keys.
        val file = files[path]
            ?: return "FILE_NOT_FOUND: '$path'. Use listFiles to see available files."

        return file.content
    }

    // ─────────────────────────────────────────
    // Tool: writeFile
    // ─────────────────────────────────────────

    private fun writeFile(input: JsonObject, files: MutableMap<String, FileEntry>): String {
        // content replaces the whole file, and a path not yet in the map adds a new entry.
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return "ERROR: Missing 'path' parameter"
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return "ERROR: Missing 'content' parameter"
        // Writes that would escape workDir are refused before the map is touched.
        if (!isInsideWorkDir(path)) {
            return "ERROR: Path '$path' must stay inside the project directory"
        }

        files[path] = FileEntry(path, content)
        return "OK: Written ${content.length} chars to $path"
    }

    // ─────────────────────────────────────────
    // Tool: listFiles
    // ─────────────────────────────────────────

    private fun listFiles(files: Map<String, FileEntry>): String {
        // Returns a sorted JSON array of paths, for example ["build.gradle.kts","src/Main.kt"].
        val paths = files.keys.sorted()
        return Json.encodeToString(kotlinx.serialization.json.JsonArray.serializer(),
            kotlinx.serialization.json.JsonArray(paths.map { kotlinx.serialization.json.JsonPrimitive(it) }))
    }

    // ─────────────────────────────────────────
    // Tool: searchCode
    // ─────────────────────────────────────────

    private fun searchCode(input: JsonObject, files: Map<String, FileEntry>): String {
        val pattern = input["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return "ERROR: Missing 'pattern' parameter"
        // A missing or non-integer maxResults falls back to 10.
        val maxResults = input["maxResults"]?.jsonPrimitive?.intOrNull ?: 10

        val matches = mutableListOf<String>()
        // Matching is case-insensitive. An invalid pattern such as "foo(" is searched for as
        // literal text.
        val regex = try {
            Regex(pattern, RegexOption.IGNORE_CASE)
        } catch (_: Exception) {
            // Fallback to literal match if regex is invalid
            Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE)
        }
        // Files are visited in the map's iteration order, which decides which hits survive the
        // maxResults cap.
        for ((path, file) in files) {
            for ((i, line) in file.content.lines().withIndex()) {
                if (regex.containsMatchIn(line)) {
                    // Each hit reads path:line: text with 1-based line numbers, for example
                    // "src/A.kt:12: val x = 1".
                    matches.add("$path:${i + 1}: ${line.trim()}")
                    // The inner break stops scanning the current file; the check after the loop
                    // stops scanning further files.
                    if (matches.size >= maxResults) break
                }
            }
            if (matches.size >= maxResults) break
        }

        return if (matches.isEmpty()) "No matches found for pattern '$pattern'"
        else matches.joinToString("\n")
    }

    // ─────────────────────────────────────────
    // Tool: runBuild
    // ─────────────────────────────────────────

    private suspend fun runBuild(files: MutableMap<String, FileEntry>): String {
        // Without a runner no build can happen, and the model is told so instead of an exception
        // being thrown.
        val runner = blueprintRunner
            ?: return "ERROR: No blueprint runner available"

        // The order matters: the files go to disk first, then the wrapper, so the build command
        // sees the current map.
        writeFilesToDisk(files)
        copyGradleWrapperIfNeeded(files)

        // Each build uses a fresh step ID, with the first four characters of a random UUID as its
        // suffix.
        val buildStep = BlueprintStep(
            id = "step-fix-build-${UUID.randomUUID().toString().take(4)}",
            type = BlueprintStepType.COMMAND,
            params = mapOf(
                "command" to buildCommand,
                "workingDir" to workDir,
                "timeoutMs" to "300000",
            ),
        )

        // Runner exceptions become a BUILD FAILED observation, except cancellation, which
        // propagates.
        val result = try {
            val blueprint = Blueprint(
                blueprintId = UUID.randomUUID().toString(),
                metadata = SpecSnapshot(
                    specKey = "fix-build",
                    compiledAt = Instant.now().toString(),
                    compiledBy = "fix-agent",
                ),
                steps = listOf(buildStep),
                options = BlueprintMetadata(task = "FixAgent build"),
            )
            runner.execute(blueprint)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "BUILD FAILED: ${e.message}"
        }

        // Output is summarised with a limit of 2000 on success and 4000 on failure, giving
        // failures more room for error detail.
        val buildOutput = buildOutputText(result)
        return if (result.success) {
            "BUILD SUCCESSFUL\n${BuildErrorAnalyzer.summarizeBuildOutput(buildOutput, 2000)}"
        } else {
            "BUILD FAILED\n${BuildErrorAnalyzer.summarizeBuildOutput(buildOutput, 4000)}"
        }
    }

    // ─────────────────────────────────────────
    // Build Check (internal)
    // ─────────────────────────────────────────

    private suspend fun runBuildAndCheck(files: MutableMap<String, FileEntry>): Boolean {
        // Used only for the verification build after FINAL_ANSWER, and it succeeds on the same
        // "BUILD SUCCESSFUL" prefix.
        val result = runBuild(files)
        return result.contains("BUILD SUCCESSFUL")
    }

    // ─────────────────────────────────────────
    // File I/O Helpers
    // ─────────────────────────────────────────

    private fun isInsideWorkDir(name: String): Boolean = try {
        // Both paths are made absolute and normalised before comparing. "src/A.kt" is inside,
        // "../x" is outside, and an empty name resolves to the base itself, which is rejected.
        val base = Paths.get("$workDir/").toAbsolutePath().normalize()
        val target = Paths.get("$workDir/$name").toAbsolutePath().normalize()
        target != base && target.startsWith(base)
    } catch (_: InvalidPathException) {
        false
    }

    /**
     * Mirrors the whole map onto disk. It returns at once without a runner or when the map is
     * empty.
     */
    private suspend fun writeFilesToDisk(files: Map<String, FileEntry>) {
        val runner = blueprintRunner ?: return
        if (files.isEmpty()) return

        // Remove src/ and build/ before writing the whole file set again.
        try {
            // Deleting src/ and build/ first means a file dropped from the map under src/ does not
            // linger. Files elsewhere in workDir are not removed.
            val cleanupStep = BlueprintStep(
                id = "step-clean-${UUID.randomUUID().toString().take(4)}",
                type = BlueprintStepType.COMMAND,
                params = mapOf(
                    "command" to "rm -rf src/ build/",
                    "workingDir" to workDir,
                    "timeoutMs" to "5000",
                ),
            )
            val cleanBp = Blueprint(
                blueprintId = UUID.randomUUID().toString(),
                metadata = SpecSnapshot(specKey = "clean", compiledAt = Instant.now().toString(), compiledBy = "fix-agent"),
                steps = listOf(cleanupStep),
                options = BlueprintMetadata(),
            )
            runner.execute(cleanBp)
        } catch (_: Exception) { /* best-effort */ }

        // Steps run in this order: create the root, create the parent directories, then write the
        // files.
        val steps = mutableListOf<BlueprintStep>()

        steps.add(
            BlueprintStep(
                id = "step-mkdir-root-${UUID.randomUUID().toString().take(4)}",
                type = BlueprintStepType.FILE_MKDIR,
                params = mapOf("path" to workDir),
            )
        )

        // Entries outside workDir are logged and skipped, even though they may still be in the
        // map.
        val entries = files.values.filter { entry ->
            isInsideWorkDir(entry.path).also { inside ->
                if (!inside) log.warn("[FixAgent] Skipping file outside project directory: {}", entry.path)
            }
        }

        val dirs = mutableSetOf<String>()
        for (entry in entries) {
            val filePath = "$workDir/${entry.path}"
            val parentDir = File(filePath).parent
            // For example, "src/main/A.kt" adds "$workDir/src/main". A file directly in workDir
            // adds nothing, because the root step already covers it.
            if (parentDir != null && parentDir != workDir) {
                dirs.add(parentDir)
            }
        }
        // Sorting puts shorter prefixes first, for example "$workDir/src" before
        // "$workDir/src/main", which also makes the step order repeatable.
        for (dir in dirs.sorted()) {
            steps.add(
                BlueprintStep(
                    id = "step-mkdir-${UUID.randomUUID().toString().take(4)}",
                    type = BlueprintStepType.FILE_MKDIR,
                    params = mapOf("path" to dir),
                )
            )
        }

        for (entry in entries) {
            steps.add(
                BlueprintStep(
                    id = "step-write-${UUID.randomUUID().toString().take(4)}",
                    type = BlueprintStepType.FILE_WRITE,
                    params = mapOf("path" to "$workDir/${entry.path}", "content" to entry.content),
                )
            )
        }

        // Failures are swallowed, so the build then runs against whatever reached the disk.
        try {
            val blueprint = Blueprint(
                blueprintId = UUID.randomUUID().toString(),
                metadata = SpecSnapshot(
                    specKey = "write", compiledAt = Instant.now().toString(),
                    compiledBy = "fix-agent",
                ),
                steps = steps,
                options = BlueprintMetadata(task = "FixAgent file write"),
            )
            runner.execute(blueprint)
        } catch (_: Exception) { /* best-effort */ }
    }

    private suspend fun copyGradleWrapperIfNeeded(files: Map<String, FileEntry>) {
        // Suffix matching counts a Gradle build file or wrapper in any directory, not only at the
        // root.
        val hasBuildGradle = files.values.any { it.path.endsWith("build.gradle.kts") || it.path.endsWith("build.gradle") }
        val hasWrapper = files.values.any { it.path.endsWith("gradlew") }
        // The wrapper command runs only for Gradle projects that do not already carry gradlew.
        if (!hasBuildGradle || hasWrapper) return

        val runner = blueprintRunner ?: return
        try {
            val wrapperStep = BlueprintStep(
                id = "step-wrapper-${UUID.randomUUID().toString().take(4)}",
                type = BlueprintStepType.COMMAND,
                params = mapOf(
                    "command" to GovernorPrompt.wrapperCommand(),
                    "workingDir" to workDir,
                    "timeoutMs" to "10000",
                ),
            )
            val wrapperBp = Blueprint(
                blueprintId = UUID.randomUUID().toString(),
                metadata = SpecSnapshot(
                    specKey = "wrapper", compiledAt = Instant.now().toString(),
                    compiledBy = "fix-agent",
                ),
                steps = listOf(wrapperStep),
                options = BlueprintMetadata(),
            )
            runner.execute(wrapperBp)
        } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * Only the first step result is read, because runBuild submits a single build step.
     */
    private fun buildOutputText(result: BlueprintResult): String {
        val stepResult = result.runnerResult.results.firstOrNull()
        // A failure prefers its partial output: raw response first, then stdout, then a message
        // with the exit code or "unknown".
        if (stepResult is ExecutionResult.Failure) {
            stepResult.partialOutput?.let { output ->
                return output.rawResponse
                    ?: output.value?.get("stdout")?.jsonPrimitive?.contentOrNull
                    ?: "Build failed (exit code: ${output.value?.get("exitCode")?.jsonPrimitive?.contentOrNull ?: "unknown"})"
            }
        }
        // Otherwise the output is looked up in the run context by step ID, with "Build failed" as
        // the last fallback.
        val stepId = stepResult?.meta?.stepId
        return if (stepId != null) {
            val output = result.context.getStepOutput(stepId)
            output?.rawResponse
                ?: output?.value?.get("stdout")?.jsonPrimitive?.contentOrNull
                ?: "Build failed"
        } else {
            "Build failed (no step result)"
        }
    }
}

/** ReAct 응답의 JSON 입력 파싱 설정 — LLM이 붙인 모르는 키와 느슨한 표기를 받아들인다 */
private fun kotlinx.serialization.json.JsonBuilder.jsonConfig() {
    // Unknown keys and lenient syntax, such as unquoted strings, are accepted, so loosely
    // formatted ACTION_INPUT still parses.
    ignoreUnknownKeys = true
    isLenient = true
}
