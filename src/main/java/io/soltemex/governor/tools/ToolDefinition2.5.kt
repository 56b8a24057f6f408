package io.soltemex.governor.tools

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.plugin.PluginRegistry
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ToolDefinition(
    private val swissKnifeContext: SwissKnifeContext? = null,
    private val runner: HlwRunner2? = null,
    private val basePath: String? = null,
    private val pluginRegistry: PluginRegistry? = null
) {

    companion object

    // ════════════════════════════════════════════════
    // general_scan: 폴더 요약 (LLM에게 보여줄 사실적 데이터)
    // ════════════════════════════════════════════════

    private fun summarizeFolder(folder: File, depth: Int): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("Folder: ${folder.absolutePath}")
        sb.appendLine()

        // 재귀 파일 수집 (SKIP_DIRS + depth 제한)
        val allFiles = folder.walkTopDown()
            .maxDepth(depth)
            .filter { file ->
                val parts = file.path.replace("\\", "/").split("/")
                parts.none { it in SKIP_DIRS }
            }
            .filter { it.isFile }
            .toList()

        val byExt = allFiles.groupBy { it.extension.lowercase().ifBlank { "(no ext)" } }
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
        val contents = folder.listFiles()
            ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
            ?: emptyList()
        contents.forEach { item ->
            if (item.isDirectory) {
                val fileCount = item.walkTopDown()
                    .maxDepth(depth - 1)
                    .filter { f -> f.isFile && f.path.split("/").none { it in SKIP_DIRS } }
                    .count()
                sb.appendLine("  ${item.name}/ ($fileCount files)")
            } else {
                val size = if (item.length() > 1024) "${"%.1f".format(item.length() / 1024.0)}KB"
                    else "${item.length()}B"
                sb.appendLine("  ${item.name} ($size)")
            }
        }
        sb.appendLine()

        // 감지된 특징 (LLM 판단을 돕는 힌트)
        val hints = mutableListOf<String>()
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

        return ToolResult(result = sb.toString().trim())
    }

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
            val gradlewInSandbox = Files.walk(sandboxRoot, 5)
                .filter { it.fileName?.toString() == "gradlew" }
                .findFirst()
                .orElse(null)
            val sourceDir = gradlewInSandbox?.parent

            if (sourceDir != null) {
                java.nio.file.Files.copy(
                    sourceDir.resolve("gradlew"),
                    gradlewFile.toPath()
                )
                gradlewFile.setExecutable(true)

                val wrapperDir = File(projectDir, "gradle/wrapper")
                wrapperDir.mkdirs()

                val sourceWrapperDir = sourceDir.resolve("gradle/wrapper")
                if (java.nio.file.Files.exists(sourceWrapperDir)) {
                    java.nio.file.Files.list(sourceWrapperDir).forEach {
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
        val path = params["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(result = "ERROR: 'path' parameter required", is_error = true)
        val oldText = params["old_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(result = "ERROR: 'old_text' parameter required", is_error = true)
        val newText = params["new_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(result = "ERROR: 'new_text' parameter required", is_error = true)

        val resolvedPath = resolvePath(path)
        val file = File(resolvedPath)

        if (!file.exists()) return ToolResult(result = "File not found: $path", is_error = true)

        val content = file.readText()
        val count = content.split(oldText).size - 1

        if (count == 0) return ToolResult(
            result = "old_text not found in $path",
            is_error = true
        )
        if (count > 1) return ToolResult(
            result = "old_text found $count times in $path — must be unique. Provide more context.",
            is_error = true
        )

        val updated = content.replace(oldText, newText)
        file.writeText(updated)

        return ToolResult(
            result = "Edited $path: replaced 1 occurrence (${oldText.length} → ${newText.length} chars)"
        )
    }

    // ════════════════════════════════════════════════
    // glob 패턴으로 파일 탐색
    // ════════════════════════════════════════════════

    private fun globFiles(params: JsonObject): ToolResult {
        val pattern = params["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult(result = "ERROR: 'pattern' parameter required", is_error = true)
        val basePath = params["path"]?.jsonPrimitive?.contentOrNull
            ?: (swissKnifeContext?.workingDir?.toString() ?: ".")
        val maxDepth = params["max_depth"]?.jsonPrimitive?.intOrNull ?: 10
        val maxResults = params["limit"]?.jsonPrimitive?.intOrNull ?: 100

        val basePathResolved = Path.of(resolvePath(basePath))
        if (!Files.exists(basePathResolved)) {
            return ToolResult(result = "Path not found: $basePath", is_error = true)
        }

        val matcher = FileSystems.getDefault()
            .getPathMatcher("glob:$pattern")

        val results = mutableListOf<String>()
        Files.walk(basePathResolved, maxDepth, FileVisitOption.FOLLOW_LINKS).use { stream ->
            stream
                .filter { matcher.matches(basePathResolved.relativize(it)) }
                .limit(maxResults.toLong())
                .forEach { results.add(basePathResolved.relativize(it).toString()) }
        }

        return if (results.isEmpty()) {
            ToolResult(result = "No files matching '$pattern' in $basePath")
        } else {
            ToolResult(
                result = "Found ${results.size} files:\n${results.joinToString("\n")}"
            )
        }
    }
}
