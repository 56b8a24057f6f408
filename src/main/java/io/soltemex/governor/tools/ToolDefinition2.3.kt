package io.soltemex.governor.tools

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.CodeGenHelpers
import io.soltemex.governor.CodeGenHelpers.SourceFile
import io.soltemex.governor.ProjectFramework
import io.soltemex.hlw.runner.HlwRunner2
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ToolDefinition2(
    private val swissKnifeContext: SwissKnifeContext? = null,
    private val runner: HlwRunner2? = null,
    private val apiKey: String? = null,
    private val basePath: String? = null
) {
    companion object {
        /** Files to include when scanning project files */
        private fun isTrackedFile(file: File): Boolean {
            if (!file.isFile) return false
            val path = file.absolutePath
            // Build and generated trees are skipped by matching forward-slash path fragments.
            if ("/build/" in path || "/intermediates/" in path || "/generated/" in path || "/.gradle/" in path) return false
            val name = file.name
            return name.endsWith(".kt") || name.endsWith(".java") || name.endsWith(".xml")
        }

        private fun findByName(name: String): (File) -> Boolean = { it.isDirectory && it.name == name }
    }

    /**
     * Returns null when any listed file can't be read or the analysis throws, so callers must
     * treat null as "check not run" rather than "passed".
     */
    private fun runIntegrityCheck(files: List<Pair<String, String>>): String? {
        return try {
            val sourceFiles = files.map { (path, _) ->
                val resolved = resolvePath(path)
                SourceFile(resolved, File(resolved).readText())
            }
            val hasJava = sourceFiles.any { it.path.endsWith(".java") }
            val hasKt = sourceFiles.any { it.path.endsWith(".kt") }
            // A mixed Java/Kotlin set, or one with neither, passes a null framework to the
            // analyzer.
            val framework = when {
                hasJava && !hasKt -> ProjectFramework.SPRING_BOOT_JAVA
                hasKt && !hasJava -> ProjectFramework.SPRING_BOOT_KOTLIN
                else -> null
            }

            val config = CodeGenHelpers.analyze(sourceFiles, framework)
            var fixedCount = 0
            // Only generated files that match an input path and differ in content are written
            // back. Generated files with new paths are not created here.
            for (gen in config.generatedFiles) {
                val orig = sourceFiles.firstOrNull { it.path == gen.path }
                if (orig != null && orig.content != gen.content) {
                    File(gen.path).writeText(gen.content)
                    fixedCount++
                }
            }

            // The summary lists at most five auto-fixes with a count of the rest, and at most
            // three warnings with no overflow line.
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
        // No gradlew script means no build is attempted, so the result is null.
        if (!gradlew.exists()) return null

        return try {
            println("[AUTO-BUILD] Running compileKotlin in $projectRoot")
            val process = ProcessBuilder("./gradlew", "compileKotlin", "--no-daemon")
                .directory(File(projectRoot))
                .redirectErrorStream(true)
                .also { it.environment()["JAVA_HOME"] = "/usr/lib/jvm/java-17-openjdk-amd64" }
                .start()
            // On timeout the process is killed and no output is returned.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return "\u26A0 Build timeout (120s)"
            }
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.exitValue()

            if (exitCode == 0) {
                println("[AUTO-BUILD] BUILD SUCCESSFUL")
                val status = describeProjectStatus(projectRoot)
                "\u2705 BUILD SUCCESSFUL\n$status"
            } else {
                // Kotlin compiler errors start with "e:". Up to ten are kept; if there are none,
                // the last 500 characters of the combined output stand in.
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
            // Any failure to start or read the process also yields null, like a project without
            // gradlew.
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

        // Counts rely on substring matches, so a mention of the annotation in a comment or string
        // also counts.
        val entities = files.count { it.second.contains("@Entity") }
        val repos = files.count { it.first.endsWith("Repository.kt") && it.second.contains("interface") }
        val services = files.count { it.first.endsWith("Service.kt") && it.second.contains("@Service") }
        val controllers = files.count { it.first.endsWith("Controller.kt") && it.second.contains("@RestController") }
        val dtos = files.count { it.first.contains("Dto") || it.first.contains("Request") || it.first.contains("Response") }
        val security = files.count { it.second.contains("SecurityFilterChain") || it.second.contains("JwtToken") || it.second.contains("AuthService") }

        // Entity and Repository are counted but never reported as missing.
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
        val path = params["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        // Defaults to a depth of 5 when absent or not an integer.
        val depth = params["depth"]?.jsonPrimitive?.intOrNull ?: 5

        val resolved = resolvePath(path)
        val file = File(resolved)

        // A missing path falls back to a search of the working directory, at most three levels
        // deep. It looks for a directory whose name equals the whole given string, and takes the
        // first match in walk order.
        if (!file.exists()) {
            // 이름 매칭 폴백: working dir에서 이름으로 찾기
            val workingDir = swissKnifeContext?.workingDir?.toFile()
            val match = workingDir?.walkTopDown()
                ?.maxDepth(3)
                ?.firstOrNull(findByName(path))

            // With no context or no matching directory, the result is an error.
            return if (match != null) {
                println("[SCAN] Found '$path' at ${match.absolutePath}")
                scanDirectory(match, depth)
            } else {
                ToolResult("'$path' not found. Check the path.", true)
            }
        }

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

        // Any recognised build marker makes this a project, and the project description ignores
        // maxDepth.
        return if (hasGradle || hasPom || hasNode || hasCargo || hasGoMod || hasPython) {
            describeProject(dir)
        } else {
            summarizeFolder(dir, maxDepth)
        }
    }

}
