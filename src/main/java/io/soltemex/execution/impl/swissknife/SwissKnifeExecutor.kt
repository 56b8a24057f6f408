/*
 * Runs one local-system operation per step (glob file search, regex content search, file read,
 * write and in-place edit, shell commands, host info) and wraps the outcome in the engine's result
 * types. execute() first applies sandbox checks when the context has a sandbox root: a
 * risk-analyzer veto, then a disk-quota check for writing ops. It then dispatches on the op to a
 * private handler, which returns an internal OpResult holding either a JSON object or an
 * ExecutionError. A SwissKnifeContext supplies path resolution, the sandbox root, extra
 * environment, the last exit code and a working directory that shell cd commands can move.
 */
package io.soltemex.execution.impl.swissknife

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.execution.impl.OutputStreamer
import io.soltemex.util.PlatformEnv
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.regex.PatternSyntaxException
import kotlin.concurrent.thread

/**
 * SwissKnifeExecutor — 로컬 시스템 도구 Executor
 *
 * 지원 작업:
 * - FILE_FIND: 파일 glob 검색
 * - CONTENT_SEARCH: 파일 내용 regex 검색
 * - FILE_READ: 파일 읽기
 * - FILE_WRITE: 파일 생성/덮어쓰기
 * - FILE_EDIT: 부분 편집 (oldText → newText)
 * - SHELL: 셸 명령 실행
 * - SYSTEM_INFO: 시스템 정보 수집
 */
class SwissKnifeExecutor(
    private val contextProvider: () -> SwissKnifeContext = { SwissKnifeContext() }
) : Executor {

    // Shared default instance plus the caps the handlers apply. MAX_OUTPUT_LENGTH is counted in
    // characters by readProcessOutput, while MAX_FILE_READ_SIZE is compared against file sizes in
    // bytes.
    companion object {
        val INSTANCE = SwissKnifeExecutor()
        const val MAX_OUTPUT_LENGTH = 1_048_576      // 1MB stdout 제한
        /**
         * Also the default for FILE_FIND's 'limit' param when it is absent or not an integer.
         */
        const val MAX_FILE_FIND_RESULTS = 1000       // 최대 검색 결과
        /**
         * Also the default for CONTENT_SEARCH's 'maxMatches' param.
         */
        const val MAX_CONTENT_SEARCH_MATCHES = 500   // 최대 검색 매치
        const val MAX_FILE_READ_SIZE = 10_485_760    // 10MB 파일 읽기 제한
    }

    // Only a type check; op-level validation happens in execute and in each handler.
    override fun canHandle(step: ExecutionStep): Boolean = step is ExecutionStep.SwissKnifeStep

    // Any exception thrown inside the try, including from the sandbox checks or a handler, becomes
    // a Failure built with ExecutionError.unknown, so the caller always gets an ExecutionResult
    // back rather than a throw.
    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // The interface accepts any ExecutionStep, so a wrong type is reported as a contract
        // violation instead of a cast failure.
        if (step !is ExecutionStep.SwissKnifeStep) {
            return ExecutionResult.contractViolation(
                step.stepId,
                "INVALID_STEP_TYPE",
                "SwissKnifeExecutor can only handle SwissKnifeStep, got: ${step::class.simpleName}"
            )
        }

        // Taken before the sandbox checks, so steps blocked there still report the time they took.
        val startedAt = Instant.now()
        // A context registered on the ExecutionContext under "swissKnifeContext" wins. Otherwise
        // the provider is called, and the default provider builds a new SwissKnifeContext on every
        // call, so state such as a cd-tracked working directory is not carried between steps in
        // that case.
        val ctx = context.getResource("swissKnifeContext") ?: contextProvider()

        return try {
            // Sandbox risk analysis — block high-risk operations before they reach switch
            if (ctx.sandboxRoot != null) {
                // Any warning at all blocks the step; all warnings are joined with "; " into a
                // single PERMISSION_DENIED message.
                val riskResult = SwissKnifeRiskAnalyzer.analyze(step.op, step.params)
                if (riskResult.warnings.isNotEmpty()) {
                    return ExecutionResult.Failure(
                        error = ExecutionError(
                            category = ErrorCategory.PERMISSION_DENIED,
                            code = "SANDBOX_RISK_BLOCKED",
                            message = "Blocked in sandbox: ${riskResult.warnings.joinToString("; ")}"
                        ),
                        meta = ExecutionMeta.of(step.stepId, startedAt, Instant.now(), listOf("swissknife:${step.op.name}"))
                    )
                }
            }

            // Sandbox quota check for write operations
            if (ctx.sandboxRoot != null) {
                // Only the 'content' param feeds the size check, so SHELL and FILE_EDIT steps,
                // which take their text from other params, are checked with a length of 0.
                val writeOps = setOf(SwissKnifeOp.FILE_WRITE, SwissKnifeOp.FILE_EDIT, SwissKnifeOp.SHELL)
                if (step.op in writeOps) {
                    // Length is in characters, not encoded bytes: a 3-character Korean string
                    // counts as 3 here but takes 9 bytes when written as UTF-8.
                    val contentLen = (step.params["content"] as? String)?.length?.toLong() ?: 0L
                    if (ctx.isQuotaExceeded(contentLen)) {
                        // The message shows the quota in whole MiB by integer division, e.g.
                        // 524288000 bytes prints as 500MB.
                        return ExecutionResult.Failure(
                            error = ExecutionError(
                                category = ErrorCategory.RESOURCE_EXHAUSTED,
                                code = "SANDBOX_QUOTA_EXCEEDED",
                                message = "Sandbox disk quota exceeded (max ${ctx.maxDiskBytes / (1024 * 1024)}MB)"
                            ),
                            meta = ExecutionMeta.of(step.stepId, startedAt, Instant.now(), listOf("swissknife:${step.op.name}"))
                        )
                    }
                }
            }

            // The when is used as an expression with no else branch, so adding a value to
            // SwissKnifeOp won't compile until it gets a handler here.
            val result = when (step.op) {
                SwissKnifeOp.FILE_FIND       -> executeFileFind(step, ctx)
                SwissKnifeOp.CONTENT_SEARCH  -> executeContentSearch(step, ctx)
                SwissKnifeOp.FILE_READ       -> executeFileRead(step, ctx)
                // SYSTEM_INFO takes no context, so it neither resolves paths nor sees the sandbox
                // or working directory.
                SwissKnifeOp.SYSTEM_INFO     -> executeSystemInfo(step)
                SwissKnifeOp.FILE_WRITE      -> executeFileWrite(step, ctx)
                SwissKnifeOp.FILE_EDIT       -> executeFileEdit(step, ctx)
                SwissKnifeOp.SHELL           -> executeShell(step, ctx)
            }

            // Taken once after the handler returns and shared by both result branches.
            val finishedAt = Instant.now()

            when (result) {
                is OpResult.Success -> {
                    val output = StepOutput(
                        stepId = step.stepId,
                        value = result.json
                    )
                    // Only successful outputs are recorded in the ExecutionContext under the step
                    // id; failures are just returned.
                    context.addStepOutput(step.stepId, output)

                    ExecutionResult.Success(
                        output = output,
                        meta = ExecutionMeta.of(
                            stepId = step.stepId,
                            startedAt = startedAt,
                            finishedAt = finishedAt,
                            stepPath = listOf("swissknife:${step.op.name}")
                        )
                    )
                }
                is OpResult.Error -> {
                    ExecutionResult.Failure(
                        error = result.error,
                        meta = ExecutionMeta.of(
                            stepId = step.stepId,
                            startedAt = startedAt,
                            finishedAt = finishedAt,
                            stepPath = listOf("swissknife:${step.op.name}")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            ExecutionResult.Failure(
                error = ExecutionError.unknown("SwissKnife ${step.op} error: ${e.message}"),
                meta = ExecutionMeta.of(step.stepId, startedAt, Instant.now(), listOf("swissknife:${step.op.name}"))
            )
        }
    }

    // ==================== Internal Result ====================

    private sealed class OpResult {
        /**
         * Lets handlers report expected problems as values; anything they throw still reaches
         * execute's catch.
         */
        data class Success(val json: JsonObject) : OpResult()
        data class Error(val error: ExecutionError) : OpResult()
    }

    // ==================== FILE_FIND ====================

    private fun executeFileFind(step: ExecutionStep.SwissKnifeStep, ctx: SwissKnifeContext): OpResult {
        // Every param is read with a safe cast to String, so a non-String value, e.g. a number,
        // counts as absent and falls back to its default.
        val pattern = step.params["pattern"] as? String
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_FIND requires 'pattern' param"))

        // Without 'path' the search starts at the context's working directory.
        val searchPath = (step.params["path"] as? String) ?: ctx.workingDirStr()
        val resolvedPath = ctx.resolvePath(searchPath)
        // A value that fails toIntOrNull falls back to 10. This is walkFileTree's depth limit,
        // where 0 would visit only the start path itself.
        val maxDepth = (step.params["maxDepth"] as? String)?.toIntOrNull() ?: 10
        val typeFilter = (step.params["type"] as? String) ?: "any"
        val limit = (step.params["limit"] as? String)?.toIntOrNull() ?: MAX_FILE_FIND_RESULTS
        // Comma-separated list; each trimmed entry is matched as the substring "/entry" of the
        // absolute path, so "node_modules" skips /a/node_modules/x and also /a/node_modules_old.
        val excludes = (step.params["exclude"] as? String)?.split(",")?.map { it.trim() } ?: emptyList()
        // "size" and "modified" sort descending; any other value sorts ascending by relative path.
        val sortBy = (step.params["sortBy"] as? String) ?: "name"

        if (!Files.exists(resolvedPath)) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "PATH_NOT_FOUND", "Search path not found: $resolvedPath")
            )
        }

        // getPathMatcher throws on bad glob syntax; that is mapped to INVALID_PATTERN rather than
        // left to escape.
        val matcher = try {
            FileSystems.getDefault().getPathMatcher("glob:$pattern")
        } catch (e: Exception) {
            return OpResult.Error(
                ExecutionError.contractViolation("INVALID_PATTERN", "Invalid glob pattern: $pattern")
            )
        }

        // Both are mutated from the visitor callbacks, which walkFileTree invokes on this same
        // thread.
        val results = mutableListOf<JsonElement>()
        var totalSize = 0L

        try {
            // FOLLOW_LINKS makes the walk enter symlinked directories. walkFileTree reports a link
            // cycle to visitFileFailed, which skips it.
            Files.walkFileTree(resolvedPath, setOf(FileVisitOption.FOLLOW_LINKS), maxDepth,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // Checked before any filtering, so the walk ends on the first visit after
                        // the limit is reached and results never exceed it; a limit of 0 returns
                        // nothing and reports truncated.
                        if (results.size >= limit) return FileVisitResult.TERMINATE

                        // Exclude check
                        if (excludes.any { file.toString().contains("/$it") }) return FileVisitResult.CONTINUE

                        // Type filter
                        if (!matchesType(file, typeFilter)) return FileVisitResult.CONTINUE

                        // Pattern match (relative to search path for glob matching)
                        val relativePath = resolvedPath.relativize(file)
                        if (!matcher.matches(relativePath) && !matcher.matches(file.fileName)) {
                            return FileVisitResult.CONTINUE
                        }

                        // Sums sizes of matched entries only, directories included with whatever
                        // size their attributes report.
                        totalSize += attrs.size()
                        results.add(buildJsonObject {
                            put("path", resolvedPath.relativize(file).toString())
                            put("absolutePath", file.toString())
                            put("size", attrs.size())
                            put("sizeHuman", humanSize(attrs.size()))
                            put("modified", attrs.lastModifiedTime().toInstant().toString())
                            // Files.isDirectory follows links, so a symlink to a directory is
                            // reported as "directory".
                            put("type", if (Files.isDirectory(file)) "directory" else "file")
                        })

                        return FileVisitResult.CONTINUE
                    }

                    // Directories pass through the same limit, exclude, type and glob filters by
                    // reusing visitFile. The root is let through unfiltered so the walk always
                    // starts and the root itself is never reported. A TERMINATE from visitFile
                    // ends the walk here too, but a filtered-out directory still gets CONTINUE, so
                    // its children are visited.
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (dir == resolvedPath) return FileVisitResult.CONTINUE
                        return visitFile(dir, attrs)
                    }

                    // Unreadable entries and detected link loops are skipped instead of aborting
                    // the search.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                        return FileVisitResult.CONTINUE // Skip inaccessible files
                    }
                }
            )
        } catch (e: Exception) {
            // An exception raised by the walk itself, rather than by a single entry, becomes
            // FILE_FIND_ERROR.
            return OpResult.Error(
                ExecutionError(ErrorCategory.IO_ERROR, "FILE_FIND_ERROR", "File search error: ${e.message}")
            )
        }

        // Sort results
        val sorted = when (sortBy) {
            "size" -> results.sortedByDescending { it.jsonObject.let { o -> (o["size"] as? JsonPrimitive)?.long ?: 0L } }
            "modified" -> results.sortedByDescending { it.jsonObject.let { o -> o["modified"]?.jsonPrimitive?.content ?: "" } }
            else -> results.sortedBy { it.jsonObject["path"]?.jsonPrimitive?.content ?: "" }
        }

        // 'count' and 'totalSize' both describe the matched entries; 'files' holds them after
        // sorting.
        val json = buildJsonObject {
            put("files", JsonArray(sorted))
            put("count", sorted.size)
            put("totalSize", totalSize)
            put("totalSizeHuman", humanSize(totalSize))
            // True whenever results reached the limit, even if exactly that many entries matched
            // and nothing was cut.
            put("truncated", results.size >= limit)
            put("searchPath", resolvedPath.toString())
            put("pattern", pattern)
        }

        return OpResult.Success(json)
    }

    // Any unrecognised type string behaves like "any". Files.isSymbolicLink checks the entry
    // itself, not its target.
    private fun matchesType(path: Path, type: String): Boolean = when (type) {
        "file" -> Files.isRegularFile(path)
        "directory" -> Files.isDirectory(path)
        "symlink" -> Files.isSymbolicLink(path)
        else -> true // "any"
    }

    // ==================== CONTENT_SEARCH ====================

    private fun executeContentSearch(step: ExecutionStep.SwissKnifeStep, ctx: SwissKnifeContext): OpResult {
        val pattern = step.params["pattern"] as? String
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "CONTENT_SEARCH requires 'pattern' param"))

        val searchPath = (step.params["path"] as? String) ?: ctx.workingDirStr()
        val resolvedPath = ctx.resolvePath(searchPath)
        // Matched only against file names, never against directories or relative paths; "*" admits
        // every file.
        val glob = (step.params["glob"] as? String) ?: "*"
        // N > 0 attaches up to N raw lines before and after each match; 0 or a non-integer
        // disables context.
        val contextLines = (step.params["context"] as? String)?.toIntOrNull() ?: 0
        val maxMatches = (step.params["maxMatches"] as? String)?.toIntOrNull() ?: MAX_CONTENT_SEARCH_MATCHES
        val maxFiles = (step.params["maxFiles"] as? String)?.toIntOrNull() ?: 100
        // toBooleanStrictOrNull accepts only exactly "true" or "false", so "True" or "yes" fall
        // back to false.
        val ignoreCase = (step.params["ignoreCase"] as? String)?.toBooleanStrictOrNull() ?: false

        // Regex construction throws PatternSyntaxException on bad syntax, which is reported as
        // INVALID_REGEX.
        val regex = try {
            if (ignoreCase) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
        } catch (e: PatternSyntaxException) {
            return OpResult.Error(
                ExecutionError.contractViolation("INVALID_REGEX", "Invalid regex: ${e.message}")
            )
        }

        // Unlike FILE_FIND, a bad glob isn't caught here. getPathMatcher's exception reaches
        // execute's catch and becomes an unknown failure. The depth below is fixed at 10.
        val globMatcher = FileSystems.getDefault().getPathMatcher("glob:$glob")
        val matches = mutableListOf<JsonElement>()
        var filesSearched = 0
        // A set of absolute path strings, so each file counts once toward maxFiles however many
        // lines match.
        val filesWithMatches = mutableSetOf<String>()

        try {
            Files.walkFileTree(resolvedPath, setOf(FileVisitOption.FOLLOW_LINKS), 10,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // Checked only when the next file is visited. A file may fill matches up
                        // to maxMatches, and the file that adds the maxFiles-th entry is finished
                        // before the walk stops.
                        if (matches.size >= maxMatches || filesWithMatches.size >= maxFiles) {
                            return FileVisitResult.TERMINATE
                        }

                        if (!globMatcher.matches(file.fileName)) return FileVisitResult.CONTINUE
                        // Oversized files are skipped silently and are not counted in
                        // filesSearched.
                        if (attrs.size() > MAX_FILE_READ_SIZE) return FileVisitResult.CONTINUE

                        filesSearched++
                        try {
                            // readAllLines decodes strictly as UTF-8, so binary or differently
                            // encoded files throw before any line is examined and contribute
                            // nothing.
                            val lines = Files.readAllLines(file)
                            lines.forEachIndexed { idx, line ->
                                if (matches.size >= maxMatches) return@forEachIndexed
                                // Only the first hit on each line is recorded, so a line produces
                                // at most one match entry.
                                val match = regex.find(line)
                                if (match != null) {
                                    filesWithMatches.add(file.toString())
                                    matches.add(buildJsonObject {
                                        put("file", file.toString())
                                        put("line", idx + 1)
                                        // The matching line is trimmed, but context lines are kept
                                        // as they are.
                                        put("text", line.trim())
                                        put("match", match.value)

                                        // Context lines
                                        if (contextLines > 0) {
                                            put("contextBefore", buildJsonArray {
                                                // Clamped at the file start: with idx 1 and context
                                                // 3 the range is 0 until 1, giving only line index
                                                // 0.
                                                for (i in maxOf(0, idx - contextLines) until idx) {
                                                    add(lines[i])
                                                }
                                            })
                                            put("contextAfter", buildJsonArray {
                                                // Clamped at the file end: with 5 lines, idx 1 and
                                                // context 3 this is 2..4. On the last line the range
                                                // is empty.
                                                for (i in (idx + 1)..minOf(lines.size - 1, idx + contextLines)) {
                                                    add(lines[i])
                                                }
                                            })
                                        }
                                    })
                                }
                            }
                        } catch (_: Exception) { /* skip binary/unreadable files */ }

                        // Read or decode failures were swallowed above, so the walk always
                        // continues to the next file.
                        return FileVisitResult.CONTINUE
                    }
                }
            )
        } catch (e: Exception) {
            // Only failures of the walk itself, such as a missing start path, surface as
            // CONTENT_SEARCH_ERROR.
            return OpResult.Error(
                ExecutionError(ErrorCategory.IO_ERROR, "CONTENT_SEARCH_ERROR", "Content search error: ${e.message}")
            )
        }

        val json = buildJsonObject {
            put("matches", JsonArray(matches))
            put("matchCount", matches.size)
            put("fileCount", filesWithMatches.size)
            put("filesSearched", filesSearched)
            put("pattern", pattern)
            // True whenever matches reached the cap, even if exactly that many existed.
            put("truncated", matches.size >= maxMatches)
        }

        return OpResult.Success(json)
    }

    // ==================== FILE_READ ====================

    private fun executeFileRead(step: ExecutionStep.SwissKnifeStep, ctx: SwissKnifeContext): OpResult {
        // FILE_READ needs 'path'; 'offset' is a zero-based count of lines to skip and 'limit' an
        // optional count of lines to return.
        val path = step.params["path"] as? String
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_READ requires 'path' param"))

        val resolvedPath = ctx.resolvePath(path)
        val offset = (step.params["offset"] as? String)?.toIntOrNull() ?: 0
        val limit = (step.params["limit"] as? String)?.toIntOrNull()

        if (!Files.exists(resolvedPath)) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "FILE_NOT_FOUND", "File not found: $resolvedPath")
            )
        }
        if (!Files.isRegularFile(resolvedPath)) {
            return OpResult.Error(
                ExecutionError.contractViolation("NOT_A_FILE", "Not a regular file: $resolvedPath")
            )
        }

        // Files over MAX_FILE_READ_SIZE take a separate branch that never loads the whole file
        // into memory.
        val fileSize = Files.size(resolvedPath)
        if (fileSize > MAX_FILE_READ_SIZE) {
            // Summarize large files if no offset/limit specified
            if (offset <= 0 && limit == null) {
                // With no offset or limit, a large file is returned as OutputStreamer's summary,
                // flagged summarized=true, instead of its content.
                val summarized = OutputStreamer.summarize(resolvedPath.toFile())
                val json = buildJsonObject {
                    put("path", resolvedPath.toString())
                    put("content", summarized)
                    put("size", fileSize)
                    put("summarized", true)
                }
                return OpResult.Success(json)
            }
            // Read with offset/limit even if large
            val lines = mutableListOf<String>()
            // Counts lines consumed until the loop stops, which is what 'totalLines' reports in
            // this branch. E.g. offset 100 and limit 50 stop after reading 150 lines.
            var lineCount = 0
            // With only an offset given, 200 lines are returned.
            val maxLines = limit ?: 200
            // Lines before the offset are read and discarded one at a time; reading stops once
            // maxLines are kept or the file ends.
            try {
                Files.newBufferedReader(resolvedPath).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (lineCount >= offset) {
                            lines.add(line)
                        }
                        lineCount++
                        if (lines.size >= maxLines) break
                    }
                }
            } catch (e: Exception) {
                return OpResult.Error(
                    ExecutionError(ErrorCategory.IO_ERROR, "FILE_READ_ERROR", "Cannot read file: ${e.message}")
                )
            }
            val content = lines.joinToString("\n")
            // This branch reports 'linesReturned' and 'lastModified' in FileTime form, while the
            // small-file branch uses 'linesRead' and 'modified' as an Instant and adds 'sizeHuman'
            // and 'truncated'. Consumers must handle both shapes.
            val attrs = Files.readAttributes(resolvedPath, BasicFileAttributes::class.java)
            val json = buildJsonObject {
                put("path", resolvedPath.toString())
                put("content", content)
                put("totalLines", lineCount)
                put("offset", offset)
                put("linesReturned", lines.size)
                put("size", fileSize)
                put("lastModified", attrs.lastModifiedTime().toString())
            }
            return OpResult.Success(json)
        }

        // Strict UTF-8 decoding; a malformed file yields FILE_READ_ERROR.
        val allLines = try {
            Files.readAllLines(resolvedPath)
        } catch (e: Exception) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.IO_ERROR, "FILE_READ_ERROR", "Cannot read file: ${e.message}")
            )
        }

        val totalLines = allLines.size
        // drop and take clamp to the list, so an offset past the end yields empty content. A
        // negative offset makes drop throw, and execute's catch turns that into an unknown
        // failure.
        val selectedLines = if (limit != null) {
            allLines.drop(offset).take(limit)
        } else {
            allLines.drop(offset)
        }

        // readAllLines strips line terminators, so joining with "\n" loses any trailing newline
        // and turns CRLF endings into LF.
        val content = selectedLines.joinToString("\n")
        val attrs = Files.readAttributes(resolvedPath, BasicFileAttributes::class.java)

        val json = buildJsonObject {
            put("path", resolvedPath.toString())
            put("content", content)
            put("totalLines", totalLines)
            put("offset", offset)
            put("linesRead", selectedLines.size)
            put("size", attrs.size())
            put("sizeHuman", humanSize(attrs.size()))
            put("modified", attrs.lastModifiedTime().toInstant().toString())
            // E.g. 10 lines, offset 2, limit 5: 5 lines are read and 2 + 5 < 10, so truncated is
            // true. Without a limit it is always false.
            put("truncated", limit != null && offset + selectedLines.size < totalLines)
        }

        return OpResult.Success(json)
    }

    // ==================== SYSTEM_INFO ====================

    private fun executeSystemInfo(step: ExecutionStep.SwissKnifeStep): OpResult {
        // Selects the sections to include; an unrecognised category yields an empty object.
        val category = (step.params["category"] as? String) ?: "all"

        val json = buildJsonObject {
            if (category == "all" || category == "os") {
                put("os", buildJsonObject {
                    put("name", System.getProperty("os.name", "unknown"))
                    put("version", System.getProperty("os.version", "unknown"))
                    put("arch", System.getProperty("os.arch", "unknown"))
                    // The command runs through the shell with stderr merged. A missing command
                    // therefore yields the shell's error text rather than "unknown", which is used
                    // only if an exception is thrown.
                    put("kernel", try { readCommandOutput("uname -r") } catch (_: Exception) { "unknown" })
                })
            }
            if (category == "all" || category == "cpu") {
                put("cpu", buildJsonObject {
                    put("availableProcessors", Runtime.getRuntime().availableProcessors())
                    val load = try {
                        // The first three fields of /proc/loadavg are the 1, 5 and 15 minute load
                        // averages; a non-numeric field becomes 0.0 and a read failure omits the
                        // key.
                        readCommandOutput("cat /proc/loadavg").split(" ").take(3).map { it.toDoubleOrNull() ?: 0.0 }
                    } catch (_: Exception) { emptyList() }
                    if (load.isNotEmpty()) put("loadAverage", JsonArray(load.map { JsonPrimitive(it) }))
                })
            }
            if (category == "all" || category == "memory") {
                put("memory", buildJsonObject {
                    val runtime = Runtime.getRuntime()
                    // Whole MiB by integer division; the values are the JVM heap, not the host.
                    put("jvmMaxMB", runtime.maxMemory() / (1024 * 1024))
                    put("jvmTotalMB", runtime.totalMemory() / (1024 * 1024))
                    put("jvmFreeMB", runtime.freeMemory() / (1024 * 1024))
                    try {
                        val meminfo = readCommandOutput("free -m").lines()
                        // Takes the second line of free -m output, e.g. "Mem:  15890  4321  8000
                        // ...", where parts[1..3] are total, used and free. Any parsing failure
                        // leaves only the JVM figures.
                        if (meminfo.size >= 2) {
                            val parts = meminfo[1].split("\\s+".toRegex())
                            if (parts.size >= 4) {
                                put("totalMB", parts[1].toLongOrNull() ?: 0L)
                                put("usedMB", parts[2].toLongOrNull() ?: 0L)
                                put("freeMB", parts[3].toLongOrNull() ?: 0L)
                            }
                        }
                    } catch (_: Exception) { /* ignore */ }
                })
            }
            if (category == "all" || category == "disk") {
                put("disk", try {
                    // The shell tries the GNU column list first and falls back to plain df -h;
                    // either way the first six columns are mapped by position.
                    val output = readCommandOutput("df -h --output=source,size,used,avail,pcent,target 2>/dev/null || df -h")
                    val lines = output.lines().filter { it.isNotBlank() }
                    val disks = mutableListOf<JsonElement>()
                    // First non-blank line is the df header
                    for (i in 1 until lines.size) {
                        val parts = lines[i].split("\\s+".toRegex())
                        // Lines with fewer than six fields are skipped, such as a wrapped
                        // device-name line in plain df output.
                        if (parts.size >= 6) {
                            disks.add(buildJsonObject {
                                put("device", parts[0])
                                put("size", parts[1])
                                put("used", parts[2])
                                put("avail", parts[3])
                                put("usePercent", parts[4])
                                put("mount", parts[5])
                            })
                        }
                    }
                    JsonArray(disks)
                } catch (_: Exception) { JsonArray(emptyList()) })
            }
        }

        return OpResult.Success(json)
    }

    // ==================== FILE_WRITE ====================

    private fun executeFileWrite(step: ExecutionStep.SwissKnifeStep, ctx: SwissKnifeContext): OpResult {
        // Accept alternative key names; if no usable path is given, extract a /tmp path from any param value
        val pathValue = (step.params["path"] as? String)
            ?: (step.params["filePath"] as? String)
            ?: (step.params["filename"] as? String)
        // The fallback scans param values in map iteration order and uses the first hit. E.g.
        // "save it to tmp/out.txt" gives "/tmp/out.txt", because a match without a leading slash
        // gets one prepended.
        val path = if (pathValue.isNullOrBlank()) {
            step.params.values.firstNotNullOfOrNull { value ->
                val strVal = value as? String
                if (strVal.isNullOrBlank()) return@firstNotNullOfOrNull null
                Regex("(/tmp/[^\\s\"']+|tmp/[^\\s\"']+)")
                    .find(strVal)
                    ?.value
                    ?.let { found ->
                        println("[FILE_WRITE] path missing — extracted from params: $found")
                        if (found.startsWith("/")) found else "/$found"
                    }
            }
        } else {
            pathValue
        }
        // Blank paths from all three keys, with nothing found by the fallback, end here.
        if (path == null) {
            return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_WRITE requires non-empty 'path' param"))
        }

        val content = step.params["content"] as? String
        // isNullOrBlank rejects whitespace-only and empty content, so this op cannot create an
        // empty file.
        if (content.isNullOrBlank()) {
            return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_WRITE requires non-empty 'content' (path='$path' present but content missing)"))
        }

        // Parent directories are created outside the try, so a failure there is thrown to
        // execute's catch and reported as unknown, not as FILE_WRITE_ERROR.
        val resolvedPath = ctx.resolvePath(path)

        // Create parent directories
        resolvedPath.parent?.let { Files.createDirectories(it) }

        // Existence and size are read before writing so the result can say "overwritten" and
        // report the previous byte size.
        val existed = Files.exists(resolvedPath)
        val previousSize = if (existed) Files.size(resolvedPath) else 0L

        try {
            // Writes UTF-8 and replaces any existing content.
            Files.writeString(resolvedPath, content)
        } catch (e: Exception) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.IO_ERROR, "FILE_WRITE_ERROR", "Cannot write file: ${e.message}")
            )
        }

        val json = buildJsonObject {
            put("path", resolvedPath.toString())
            // Character count of the content, which differs from the byte size on disk for
            // non-ASCII text.
            put("size", content.length.toLong())
            put("sizeHuman", humanSize(content.length.toLong()))
            put("action", if (existed) "overwritten" else "created")
            if (existed) put("previousSize", previousSize)
        }

        return OpResult.Success(json)
    }

    // ==================== FILE_EDIT ====================

    private fun executeFileEdit(step: ExecutionStep.SwissKnifeStep, ctx: SwissKnifeContext): OpResult {
        // 'file' is preferred; 'path' is used only when 'file' is absent or not a String.
        val file = (step.params["file"] as? String) ?: (step.params["path"] as? String)
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_EDIT requires 'file' param"))

        val oldText = step.params["oldText"] as? String
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_EDIT requires 'oldText' param"))

        val newText = step.params["newText"] as? String
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "FILE_EDIT requires 'newText' param"))

        val replaceAll = (step.params["replaceAll"] as? String)?.toBooleanStrictOrNull() ?: false
        val useRegex = (step.params["regex"] as? String)?.toBooleanStrictOrNull() ?: false
        val dryRun = (step.params["dryRun"] as? String)?.toBooleanStrictOrNull() ?: false

        // The whole file is read, replaced in memory and written back; unlike FILE_READ, this op
        // has no size cap.
        val resolvedPath = ctx.resolvePath(file)

        if (!Files.exists(resolvedPath)) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "FILE_NOT_FOUND", "File not found: $resolvedPath")
            )
        }

        val content = try {
            Files.readString(resolvedPath)
        } catch (e: Exception) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.IO_ERROR, "FILE_READ_ERROR", "Cannot read file: ${e.message}")
            )
        }

        // Count matches
        val matchCount = if (useRegex) {
            try {
                // Regex mode counts with findAll. newText then acts as a replacement template in
                // which "$1" refers to a group, so a literal $ or backslash must be escaped.
                Regex(oldText).findAll(content).count()
            } catch (e: PatternSyntaxException) {
                return OpResult.Error(ExecutionError.contractViolation("INVALID_REGEX", "Invalid regex: ${e.message}"))
            }
        } else {
            // Literal mode counts non-overlapping occurrences left to right: "aaaa" with oldText
            // "aa" counts 2, matching how String.replace substitutes.
            var count = 0
            var start = 0
            while (true) {
                val idx = content.indexOf(oldText, start)
                if (idx < 0) break
                count++
                start = idx + oldText.length
            }
            count
        }

        if (matchCount == 0) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "NO_MATCH", "No match found for oldText in file")
            )
        }

        // Without replaceAll, exactly one match is required, so an edit never lands on an
        // arbitrary one of several occurrences.
        if (!replaceAll && matchCount > 1) {
            return OpResult.Error(
                ExecutionError.contractViolation("MULTIPLE_MATCHES",
                    "Found $matchCount matches but replaceAll=false. Set replaceAll=true or provide more specific oldText.")
            )
        }

        // Perform replacement
        val newContent = if (useRegex) {
            if (replaceAll) Regex(oldText).replace(content, newText)
            else Regex(oldText).replaceFirst(content, newText)
        } else {
            if (replaceAll) content.replace(oldText, newText)
            else content.replaceFirst(oldText, newText)
        }

        // dryRun computes the new content and sizes but skips the write.
        if (!dryRun) {
            try {
                Files.writeString(resolvedPath, newContent)
            } catch (e: Exception) {
                return OpResult.Error(
                    ExecutionError(ErrorCategory.IO_ERROR, "FILE_WRITE_ERROR", "Cannot write file: ${e.message}")
                )
            }
        }

        val json = buildJsonObject {
            put("file", resolvedPath.toString())
            put("matchCount", matchCount)
            // Without replaceAll the count check above guarantees exactly one match, so 1 is also
            // the true number replaced.
            put("replaced", if (replaceAll) matchCount else 1)
            put("dryRun", dryRun)
            // Both sizes are character counts of the text before and after replacement.
            put("sizeBefore", content.length.toLong())
            put("sizeAfter", newContent.length.toLong())
        }

        return OpResult.Success(json)
    }

    // ==================== SHELL ====================

    private fun executeShell(step: ExecutionStep.SwissKnifeStep, ctx: SwissKnifeContext): OpResult {
        val command = step.params["command"] as? String
            ?: return OpResult.Error(ExecutionError.contractViolation("MISSING_PARAM", "SHELL requires 'command' param"))

        val workingDirStr = step.params["workingDir"] as? String
        // Without 'workingDir' the context's working directory is used, which earlier cd commands
        // may have moved.
        val workDir = workingDirStr?.let { ctx.resolvePath(it) } ?: ctx.workingDir
        // The 'timeout' param is in milliseconds; without it the step's own timeoutMs applies.
        val timeout = (step.params["timeout"] as? String)?.toLongOrNull() ?: step.timeoutMs

        if (!Files.exists(workDir) || !Files.isDirectory(workDir)) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "WORKING_DIR_NOT_FOUND", "Working directory not found: $workDir")
            )
        }

        // Sandbox: check for path escape in shell command
        if (ctx.sandboxRoot != null) {
            // Absolute-path tokens are checked first and relative ".." tokens second; the first
            // offending token is reported.
            val escapeAttempt = detectPathEscape(command, ctx.sandboxRoot!!)
                ?: detectRelativeEscape(command, workDir, ctx.sandboxRoot!!)
            if (escapeAttempt != null) {
                return OpResult.Error(
                    ExecutionError(
                        ErrorCategory.PERMISSION_DENIED,
                        "SANDBOX_PATH_ESCAPE",
                        "Shell command references path outside sandbox: $escapeAttempt"
                    )
                )
            }
        }

        val startTime = System.currentTimeMillis()

        // The command is passed whole to the platform shell with -c. stderr is merged in, so
        // 'stdout' holds both streams interleaved.
        val processBuilder = ProcessBuilder(PlatformEnv.shellExecutable, "-c", command)
            .directory(workDir.toFile())
            .redirectErrorStream(true)

        // Context entries are added on top of the inherited environment, overriding same-named
        // variables.
        if (ctx.env.isNotEmpty()) {
            processBuilder.environment().putAll(ctx.env)
        }

        val process = try {
            processBuilder.start()
        } catch (e: IOException) {
            return OpResult.Error(
                ExecutionError(ErrorCategory.RESOURCE_NOT_FOUND, "COMMAND_NOT_FOUND", "Cannot execute command: ${e.message}")
            )
        }

        var stdoutText = ""
        // Output is drained on its own thread, started before stdin is written, so a full pipe
        // can't stall the child while this thread writes or waits.
        val outputReader = thread(isDaemon = true) { stdoutText = readProcessOutput(process) }

        // Stdin support
        val stdin = step.params["stdin"] as? String
        if (stdin != null) {
            // use closes the stream after writing, so the command sees end of input. Without a
            // 'stdin' param the stream is left open.
            process.outputStream.bufferedWriter().use { it.write(stdin) }
        }

        val finished = process.waitFor(timeout, TimeUnit.MILLISECONDS)

        if (!finished) {
            // On timeout the process is killed and the reader thread is not joined, so any output
            // collected so far is discarded.
            process.destroyForcibly()
            return OpResult.Error(
                ExecutionError(ErrorCategory.TIMEOUT, "SHELL_TIMEOUT", "Command timed out after ${timeout}ms")
            )
        }

        // join also guarantees that stdoutText, written by the reader thread, is visible here.
        outputReader.join()
        val stdout = stdoutText
        val exitCode = process.exitValue()
        val duration = System.currentTimeMillis() - startTime

        // Updated only for commands that finished, not for timeouts or launch failures.
        ctx.lastExitCode = exitCode
        // Track cd for persistent working directory
        trackCdCommand(command, ctx, workDir)

        // Structure the output parsing
        val structured = OutputStructurer.structure(stdout)

        val json = buildJsonObject {
            put("command", command)
            put("exitCode", exitCode)
            put("stdout", stdout)
            put("durationMs", duration)
            put("workingDir", workDir.toString())
            // True when output reached the character cap, including output of exactly 1,048,576
            // characters.
            put("truncated", stdout.length >= MAX_OUTPUT_LENGTH)
            if (structured != null) {
                put("structured", structured)
            }
        }

        return if (exitCode == 0) {
            OpResult.Success(json)
        } else {
            // Shell non-zero exit is a soft failure — return success with exit code
            OpResult.Success(json)
        }
    }

    // Only a cd that ends the command is tracked: the regex is anchored at the end of the trimmed
    // text and preceded by the start, ";" or "&&". So "make && cd build" moves to build, while "cd
    // build && make" changes nothing. "~/x" resolves under user.home, and a relative target
    // resolves against the directory the command ran in.
    private fun trackCdCommand(command: String, ctx: SwissKnifeContext, workDir: Path) {
        // Extract the last cd target from the command
        val cdMatch = Regex("""(?:^|;|&&)\s*cd\s+(\S+)\s*$""").find(command.trim())
        if (cdMatch != null) {
            val cdTarget = cdMatch.groupValues[1]
            val newDir = when {
                cdTarget == "~" -> Path.of(System.getProperty("user.home"))
                cdTarget.startsWith("~") -> Path.of(System.getProperty("user.home"), cdTarget.substring(1))
                cdTarget.startsWith("/") -> Path.of(cdTarget)
                else -> workDir.resolve(cdTarget).normalize()
            }
            // The new directory applies only if it exists, is a directory and passes the context's
            // sandbox check; otherwise the working directory stays unchanged.
            if (Files.exists(newDir) && Files.isDirectory(newDir)) {
                // Sandbox: only allow cd within sandbox
                if (ctx.isPathInSandbox(newDir)) {
                    ctx.setWorkingDir(newDir)
                }
            }
        }
    }

    /**
     * Detect path escape attempts in shell commands.
     * Returns the escaping path if detected, null otherwise.
     */
    private fun detectPathEscape(command: String, sandboxRoot: Path): String? {
        // Compared as a normalized absolute string, so the command's tokens are matched textually,
        // not resolved.
        val sandboxStr = sandboxRoot.toAbsolutePath().normalize().toString()

        // System paths that are never within any sandbox
        val systemPaths = listOf(
            "/bin/", "/sbin/", "/usr/bin/", "/usr/sbin/", "/usr/lib/", "/usr/share/",
            "/usr/local/", "/etc/apt/", "/etc/alternatives/",
            "/var/lib/dpkg/", "/var/lib/apt/", "/var/cache/apt/", "/lib/", "/lib64/"
        )

        // A token counts as an absolute path when a "/" follows the start, whitespace, "=" or a
        // quote, and runs over word characters and . / - +. E.g. "cat /etc/hosts" yields
        // "/etc/hosts".
        val absPathRegex = Regex("""(?:^|\s|=|"|')(/[\w./\-+]+)""")
        val matches = absPathRegex.findAll(command)

        for (match in matches) {
            val path = match.groupValues[1]
            // Allow paths within sandbox
            if (path == sandboxStr || path.startsWith("$sandboxStr/")) continue
            // Allow common system tool paths
            if (systemPaths.any { path.startsWith(it) }) continue
            // Allow /dev/null, /dev/stdin, etc.
            if (path in listOf("/dev/null", "/dev/stdin", "/dev/stdout", "/dev/stderr")) continue
            // Allow /tmp (often used for temp files)
            if (path.startsWith("/tmp/") || path == "/tmp") continue
            // This path is outside sandbox
            return path
        }

        // Check for ~ (home directory)
        if (Regex("""(?:^|\s)~[/\w]*""").containsMatchIn(command)) {
            val home = System.getProperty("user.home")
            if (!home.startsWith(sandboxStr)) {
                return "~ (home directory)"
            }
        }

        return null
    }

    private fun detectRelativeEscape(command: String, workDir: Path, sandboxRoot: Path): String? {
        val root = sandboxRoot.toAbsolutePath().normalize()
        // Captures tokens containing a ".." segment, such as "../x" or "a/../../b", while "..." or
        // "..foo" are not treated as parent steps.
        val relPathRegex = Regex("""(?:^|\s|=|"|')((?:[\w.\-+]+/)*\.\.(?![\w.\-+])(?:/[\w.\-+]*)*)""")
        for (match in relPathRegex.findAll(command)) {
            val rel = match.groupValues[1]
            // Each token is resolved against workDir and normalized. Path.startsWith compares
            // whole components, so with workDir /sb/src, "../../etc" becomes /etc and is flagged,
            // while "a/../b" stays inside.
            if (!workDir.toAbsolutePath().resolve(rel).normalize().startsWith(root)) return rel
        }
        return null
    }

    // ==================== Helpers ====================

    private fun readProcessOutput(process: Process): String {
        // Reads 8192-character chunks until end of stream and keeps at most MAX_OUTPUT_LENGTH
        // characters. E.g. 1,050,000 characters of output have the last kept chunk trimmed to
        // exactly 1,048,576, and reading stops at the next chunk. Any read error yields an empty
        // string.
        return try {
            process.inputStream.bufferedReader().use { reader ->
                val buffer = StringBuilder()
                val chunk = CharArray(8192)
                var charsRead: Int
                while (reader.read(chunk).also { charsRead = it } != -1) {
                    if (buffer.length >= MAX_OUTPUT_LENGTH) break
                    val toAppend = minOf(charsRead, MAX_OUTPUT_LENGTH - buffer.length)
                    buffer.appendRange(chunk, 0, toAppend)
                }
                buffer.toString()
            }
        } catch (e: Exception) { "" }
    }

    // Runs through the shell so "||" fallbacks work. All output is read before waiting, so the
    // 5-second waitFor only bounds the exit after output has ended, and its result is not checked.
    private fun readCommandOutput(cmd: String): String {
        val process = ProcessBuilder(PlatformEnv.shellExecutable, "-c", cmd)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        process.waitFor(5, TimeUnit.SECONDS)
        return output
    }

    // Binary thresholds: 1536 bytes gives "1.5 KB". format uses the default locale, so the decimal
    // separator may be a comma.
    private fun humanSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }

    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = true
}
