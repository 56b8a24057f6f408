package io.soltemex.governor.tools

import io.soltemex.governor.ConversationSession
import io.soltemex.governor.routine.RoutineContext
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.RoutineResultFormatter
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ToolDefinition2(
    private val runner: HlwRunner2?,
    private val apiKey: String?,
    private val basePath: String?,
    private val routine: RoutineRunner
) {
    companion object {
        private lateinit var categoryLevels: List<String>
    }

    private fun writeFile(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", isError = true)
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'content' parameter required", isError = true)

        val file = try {
            resolveWithinBase(path)
        } catch (e: IllegalArgumentException) {
            return ToolResult("ERROR: ${e.message}", isError = true)
        }
        file.parentFile?.mkdirs()
        file.writeText(content)
        // content.length counts UTF-16 chars while file.length() counts encoded bytes, so the two
        // differ for non-ASCII text.
        return ToolResult("Written ${content.length} chars to $path (${file.length()} bytes)", isError = false)
    }

    /** 경로를 해석하고, basePath가 지정된 경우 그 안에 머무르는지 확인 */
    private fun resolveWithinBase(path: String): File {
        val file = File(resolvePath(path))
        // A null or blank basePath disables containment, and any resolved path is allowed.
        val base = basePath?.takeIf { it.isNotBlank() } ?: return file
        val baseDir = File(base).canonicalFile
        val target = file.canonicalFile
        // Both sides are canonicalized, so ".." segments and symlinks are resolved before
        // comparing. Path.startsWith matches whole name segments, so "/base2/x" is not inside
        // "/base". The base directory itself is also accepted.
        if (target != baseDir && !target.toPath().startsWith(baseDir.toPath())) {
            throw IllegalArgumentException("Path is outside the base directory: $path")
        }
        // The check uses the canonical form, but the caller gets the file as resolved, not
        // canonicalized.
        return file
    }

    /**
     * 배치 파일 쓰기 — files JSON 파싱 후 일괄 작성.
     *
     * files 파라미터: JSON 배열 문자열, 각 항목은 {"path":"...", "content":"..."}
     * 에러 시 3단계 JSON 복구 + 수동 추출 fallback.
     */
    private fun writeBatch(input: JsonObject): ToolResult {
        val inputKeys = input.keys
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
            // A ready JsonArray is written directly without any text parsing.
            if (filesElement is JsonArray) {
                // JsonArray 직접 순회 — JSON 파싱 없이 바로 처리
                val directFiles = filesElement.mapNotNull { elem ->
                    val obj = elem.jsonObject
                    val path = obj["path"]?.jsonPrimitive?.contentOrNull
                    val content = obj["content"]?.jsonPrimitive?.contentOrNull
                    if (path != null && content != null) path to content else null
                }
                // If no element has both string fields, it falls through to text parsing of the
                // array's JSON form.
                if (directFiles.isNotEmpty()) {
                    println("[TOOL] file_write_batch: direct JsonArray (${directFiles.size} files)")
                    return writeFiles(directFiles, "direct-array")
                }
                filesElement.toString()
            } else {
                when (filesElement) {
                    is JsonPrimitive -> filesElement.content
                    else -> filesElement.toString()
                }
            }
        } catch (e: Exception) {
            // Any failure here, such as an element that is not an object, falls back to the
            // element's JSON text.
            filesElement.toString()
        }

        // 2) Primary: 정상 JSON 파싱 (필드별 추출로 에러 격리)
        val result: List<JsonObject> = parseFilesArray(filesRawText)
            // 2a) Fallback: 3단계 JSON 복구
            ?: repairJson(filesRawText).let { repaired ->
                parseFilesArray(repaired)?.also {
                    println("[TOOL] file_write_batch: JSON repair succeeded")
                }
            }
            // 2b) 최종 fallback: 수동 path/content 추출 (3)
            ?: run {
                println("[TOOL] file_write_batch: JSON parse failed after repair, trying manual extraction")
                // 실패 원문 앞부분 로깅
                val preview = filesRawText.take(200)
                println("[TOOL] file_write_batch: input preview: $preview")
                val manual = extractFileEntries(filesRawText)
                if (manual.isNotEmpty()) return writeFiles(manual, "manual-extract")
                println("[TOOL] file_write_batch: all 3 strategies failed")
                return ToolResult(
                    "ERROR: 'files' JSON parse failed (3-tier recovery exhausted). " +
                    "Use individual file_write tool. Input preview: ${filesRawText.take(100)}",
                    isError = true
                )
            }

        if (result.isEmpty()) return ToolResult("ERROR: files array is empty", isError = true)
        // The limit is checked before entries missing path or content are dropped, so those still
        // count toward the 50.
        if (result.size > 50) return ToolResult("ERROR: max 50 files per batch (got ${result.size})", isError = true)

        // 3) 파일별 작성
        val fileList = result.mapNotNull { obj ->
            val path = obj["path"]?.jsonPrimitive?.contentOrNull
            val content = obj["content"]?.jsonPrimitive?.contentOrNull
            if (path != null && content != null) path to content else null
        }

        return writeFiles(fileList, "json-parse")
    }

    /** Primary JSON array 파싱 (3-tier fallback 1단계) */
    private fun parseFilesArray(text: String): List<JsonObject>? {
        return try {
            // Returns null if the text is not an array or any element is not an object.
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
            // This rebuilds from the original text, so the step-1 fix is discarded rather than
            // combined.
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
        // Escaped characters, including \", may appear inside the value; the path pattern accepts
        // no quotes at all.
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
                // 9 is the length of "content" with its quotes, so the search starts just past the
                // key.
                val colonIdx = block.indexOf(':', contentKeyIdx + 9)
                if (colonIdx < 0) continue
                val quoteStart = block.indexOf('"', colonIdx + 1)
                if (quoteStart < 0) continue
                // 마지막 " 를 찾기 (JSON 객체 끝 쪽에서)
                val lastQuote = block.lastIndexOf('"')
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
        val filesText = input["files_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'files_text' parameter required", isError = true)

        val fileList = parseFileMarkers(filesText)
        if (fileList.isEmpty()) {
            return ToolResult("ERROR: No files found. Use ===FILE: path=== ... ===END=== markers.", isError = true)
        }
        if (fileList.size > 50) return ToolResult("ERROR: max 50 files per batch (got ${fileList.size})", isError = true)

        println("[TOOL] code_write: ${fileList.size} files parsed from markers")
        return writeFiles(fileList, "code_write")
    }

    /**
     * ===FILE: path=== 마커로 각 파일 내용 추출.
     * JSON escaping 불필요 — 코드 안의 \n, ", \는 그대로 사용.
     */
    private fun parseFileMarkers(text: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()
        val headerPattern = Regex("""===FILE:\s*(.+?)\s*===""")
        val endMarker = "===END==="
        var searchFrom = 0

        while (searchFrom < text.length) {
            val headerMatch = headerPattern.find(text, searchFrom) ?: break
            val path = headerMatch.groupValues[1].trim()
            var contentStart = headerMatch.range.last + 1
            // 헤더 후 줄바꿈 건너뜀
            if (contentStart < text.length && text[contentStart] == '\n') contentStart++

            val endIdx = text.indexOf(endMarker, contentStart)
            if (endIdx >= 0) {
                // With an END marker, empty content is still written; only the path must be
                // non-blank.
                val content = text.substring(contentStart, endIdx).trimEnd('\n', '\r')
                if (path.isNotBlank()) results.add(path to content)
                searchFrom = endIdx + endMarker.length
            } else {
                // END 마커 없음 — 나머지 전부를 내용으로
                val content = text.substring(contentStart).trimEnd()
                // Without END, blank content is dropped and parsing stops.
                if (path.isNotBlank() && content.isNotBlank()) results.add(path to content)
                break
            }
        }
        return results
    }

    /** 파일 목록 쓰기 — 공통 로직 (JSON/manual 경로별) */
    private fun writeFiles(files: List<Pair<String, String>>, method: String): ToolResult {
        val results = mutableListOf<String>()
        var ok = 0
        var fail = 0
        // A failing file is recorded and does not stop the remaining writes.
        for ((path, content) in files) {
            try {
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
        val projectRoot = firstPath?.let { raw ->
            val resolvedFirst = resolvePath(raw)
            // This assumes "/" separators. For example, "/p/app/src/main/A.kt" yields root
            // "/p/app".
            val segs = resolvedFirst.split("/")
            val srcIdx = segs.indexOf("src")
            val gradleIdx = segs.indexOfLast {
                it == "build.gradle.kts" || it == "settings.gradle.kts"
            }
            when {
                // A Gradle build file segment takes precedence over "src". Otherwise the parent
                // directory is used.
                gradleIdx >= 0 -> segs.take(gradleIdx).joinToString("/")
                srcIdx >= 0 -> segs.take(srcIdx).joinToString("/")
                else -> File(resolvedFirst).parent
            }
        }

        println("[TOOL] file_write_batch ($method): $ok success, $fail fail out of ${files.size}")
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
        // Blocks the calling thread until all routines finish. It runs once per batch, even when
        // every write failed.
        val routineResults = runBlocking { routine.runRoutines(ctx) }
        val routinePart = RoutineResultFormatter.format(routineResults)?.let { "\n\n$it" } ?: ""

        // isError is always false here; per-file failures appear only in the FAIL lines and the ok
        // count.
        return ToolResult(
            "Batch write: $ok/${files.size} files created$rootInfo\n" + results.joinToString("\n") + legacySection + routinePart,
            isError = false
        )
    }
}
