/*
 * Builds a markdown summary of a Kotlin project from its source files and stores it as
 * soltemex.md, with an MD5 hash comment on the first line. buildSummary sorts files into layers by
 * annotations and path segments. It also pulls entity constructor fields, controller endpoints,
 * the JDBC URL and a framework label, and joins them into fixed sections. readSummary hashes the
 * body again and compares it with the stored value, so a true flag means the body has not changed
 * since the last write. No state is kept between calls, and each write rebuilds the file from the
 * files it is given.
 */
package io.soltemex.governor

import io.soltemex.governor.CodeGenHelpers.SourceFile
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import org.slf4j.LoggerFactory

/**
 * Writes and reads soltemex.md in the project directory. Its first line is an MD5 hash comment over
 * everything after that line, so later hand edits can be detected.
 */
object ProjectSummary {
    private val log = LoggerFactory.getLogger("ProjectSummary")

    /**
     * A null buildSuccess leaves out the Build section, and a null lastChange writes a fixed
     * default entry under the recent-change heading.
     */
    fun writeSummary(
        projectDir: String,
        files: Collection<SourceFile>,
        buildSuccess: Boolean? = null,
        lastChange: String? = null
    ) {
        // Any failure is only logged as a warning. The caller gets no signal and any existing
        // soltemex.md may be left as it was.
        try {
            val content = buildSummary(projectDir, files, buildSuccess, lastChange)
            val hash = md5Hex(content)
            // The hash covers only content, and the header ends in exactly one newline, because
            // readSummary finds the body by cutting at the first "\n".
            val full = "<!-- soltemex:hash:$hash -->\n$content"
            File(projectDir, "soltemex.md").writeText(full)
            log.info("[SOLTEMEX-MD] Generated: {} ({} chars, hash={})", projectDir, content.length, hash.take(8))
        } catch (e: Exception) {
            log.warn("[SOLTEMEX-MD] Failed to generate: {}", e.message)
        }
    }

    /**
     * Returns null when the file is missing. It returns the raw text with false when no hash
     * comment appears anywhere in it. Otherwise it returns the text after the first line with
     * whether its MD5 still equals the stored value.
     */
    fun readSummary(projectDir: String): Pair<String, Boolean>? {
        val file = File(projectDir, "soltemex.md")
        if (!file.exists()) return null
        val raw = file.readText()
        val hashMatch = Regex("""<!-- soltemex:hash:(\w+) -->""").find(raw) ?: return Pair(raw, false)
        val storedHash = hashMatch.groupValues[1]
        val content = raw.substringAfter("\n")
        val currentHash = md5Hex(content)
        return Pair(content, storedHash == currentHash)
    }

    private fun buildSummary(
        projectDir: String,
        files: Collection<SourceFile>,
        buildSuccess: Boolean?,
        lastChange: String?
    ): String {
        val sb = StringBuilder()
        val name = File(projectDir).name
        // The same minute-precision timestamp is used for both the Build line and the
        // recent-change line.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

        // Framework detection
        val buildGradle = files.find { it.path.endsWith("build.gradle.kts") }
        // Only the first build.gradle.kts found is used, and an empty string yields "Unknown".
        val framework = detectFramework(buildGradle?.content ?: "")

        // Package
        val pkg = files
            .filter { it.path.endsWith(".kt") && it.content.startsWith("package ") }
            .map { it.content.lines().first().removePrefix("package ").trim() }
            .map { it.removeSuffix(".entity").removeSuffix(".repository").removeSuffix(".service")
                .removeSuffix(".controller").removeSuffix(".config").removeSuffix(".dto")
                .removeSuffix(".security").removeSuffix(".exception") }
            .groupBy { it }.maxByOrNull { it.value.size }?.key ?: ""

        // Classify files
        val entities = mutableListOf<EntityInfo>()
        val repositories = mutableListOf<String>()
        val services = mutableListOf<String>()
        val controllers = mutableListOf<String>()
        val configs = mutableListOf<String>()
        val dtos = mutableListOf<String>()
        val others = mutableListOf<String>()

        // Branch order decides the class of each file and the first match wins. For example, a
        // file with @Entity that also names JpaRepository counts as an entity. Any file under
        // /config/ is a config even without @Configuration. Non-.kt files are skipped here but
        // still counted in the Files line.
        for (f in files) {
            if (!f.path.endsWith(".kt")) continue
            val fileName = File(f.path).nameWithoutExtension
            val content = f.content

            when {
                content.contains("@Entity") -> entities.add(parseEntity(fileName, content))
                content.contains("JpaRepository") || content.contains("CrudRepository") ->
                    repositories.add(fileName)
                f.path.contains("/service/") && content.contains("@Service") ->
                    services.add(fileName)
                f.path.contains("/controller/") && content.contains("@RestController") ->
                    controllers.add(fileName)
                f.path.contains("/config/") || content.contains("@Configuration") ->
                    configs.add(fileName)
                f.path.contains("/dto/") || fileName.endsWith("Dto") ||
                    fileName.endsWith("Request") || fileName.endsWith("Response") ->
                    dtos.add(fileName)
                else -> others.add(fileName)
            }
        }

        // DB URL
        val ymlFile = files.find { it.path.contains("application.yml") || it.path.contains("application.yaml") }
        // Only the first application.yml or application.yaml is read, and there is no DB line when
        // no jdbc URL matches.
        val dbUrl = ymlFile?.let { extractDbUrl(it.content) }

        // Header
        sb.appendLine("# $name")
        sb.appendLine()
        sb.appendLine("- **Framework**: $framework")
        // pkg is the most common package line among .kt files whose text starts with "package ",
        // after layer suffixes such as .service are stripped. For example, com.x.service and
        // com.x.controller both count as com.x. It is blank when no file qualifies.
        if (pkg.isNotBlank()) sb.appendLine("- **Package**: $pkg")
        if (dbUrl != null) sb.appendLine("- **DB**: $dbUrl")
        sb.appendLine("- **Files**: ${files.size}개 (${files.count { it.path.endsWith(".kt") }} .kt)")
        sb.appendLine()

        // Entities
        if (entities.isNotEmpty()) {
            sb.appendLine("## Entities (${entities.size})")
            for (e in entities) {
                sb.appendLine("- **${e.name}**(${e.fields.joinToString(", ")})")
            }
            sb.appendLine()
        }

        // Repositories
        if (repositories.isNotEmpty()) {
            sb.appendLine("## Repositories (${repositories.size}): ${repositories.joinToString(", ")}")
            sb.appendLine()
        }

        // Services
        if (services.isNotEmpty()) {
            sb.appendLine("## Services (${services.size}): ${services.joinToString(", ")}")
            sb.appendLine()
        }

        // Controllers with endpoints
        if (controllers.isNotEmpty()) {
            sb.appendLine("## Controllers (${controllers.size})")
            for (ctrl in controllers) {
                // The lookup is by bare file name, so two controllers with the same name in
                // different folders both show the first file's endpoints.
                val ctrlFile = files.find { File(it.path).nameWithoutExtension == ctrl }
                val endpoints = ctrlFile?.let { extractEndpoints(it.content) } ?: emptyList()
                if (endpoints.isNotEmpty()) {
                    // Each endpoint is the base path joined with the method path, e.g.
                    // "/api/users" and "/{id}" give "GET /api/users/{id}".
                    sb.appendLine("- **$ctrl**: ${endpoints.joinToString(", ") { "${it.first} ${it.second}" }}")
                } else {
                    sb.appendLine("- **$ctrl**")
                }
            }
            sb.appendLine()
        }

        // DTOs
        if (dtos.isNotEmpty()) {
            sb.appendLine("## DTOs (${dtos.size}): ${dtos.joinToString(", ")}")
            sb.appendLine()
        }

        // Config
        if (configs.isNotEmpty()) {
            sb.appendLine("## Config: ${configs.joinToString(", ")}")
            sb.appendLine()
        }

        // JWT/Security detection
        val hasJwt = files.any { it.content.contains("JwtTokenProvider") || it.content.contains("JwtAuthenticationFilter") }
        if (hasJwt) {
            sb.appendLine("## Security: JWT")
            sb.appendLine()
        }

        // Build status
        if (buildSuccess != null) {
            val icon = if (buildSuccess) "✅ SUCCESS" else "❌ FAIL"
            sb.appendLine("## Build: $icon ($now)")
            sb.appendLine()
        }

        // Last change
        sb.appendLine("## 최근 변경")
        if (lastChange != null) {
            sb.appendLine("- $now: $lastChange")
        } else {
            sb.appendLine("- $now: 자동 생성")
        }

        return sb.toString()
    }

    private data class EntityInfo(val name: String, val fields: List<String>)

    /**
     * Takes the first '(' after "class Name" and walks forward with a depth counter to find its
     * matching ')'. It returns an entity with no fields when the class text, the '(' or the
     * matching ')' is not found.
     */
    private fun parseEntity(name: String, content: String): EntityInfo {
        val fields = mutableListOf<String>()
        // Find primary constructor params
        val classStart = content.indexOf("class $name")
        if (classStart < 0) return EntityInfo(name, fields)

        val afterClass = content.substring(classStart)
        val openParen = afterClass.indexOf('(')
        if (openParen < 0) return EntityInfo(name, fields)

        var depth = 0
        var closeParen = -1
        for (i in openParen until afterClass.length) {
            if (afterClass[i] == '(') depth++
            else if (afterClass[i] == ')') {
                depth--
                if (depth == 0) { closeParen = i; break }
            }
        }
        if (closeParen <= openParen) return EntityInfo(name, fields)

        val params = afterClass.substring(openParen + 1, closeParen)
        /**
         * Only the first word of the type is captured, so "val author: User?" yields type User.
         */
        val fieldRegex = Regex("""(?:val|var)\s+(\w+)\s*:\s*(\w+)""")
        for (match in fieldRegex.findAll(params)) {
            val fieldName = match.groupValues[1]
            val fieldType = match.groupValues[2]
            val prefix = params.substring(0, match.range.first)
            val annotation = prefix.substringAfterLast("var ").substringAfterLast("val ")
            // A @ManyToOne shortly before the field marks a relation to another entity
            val hasRelation = if (prefix.length > 20) {
                val recent = prefix.substring(max(0, match.range.first - 100), match.range.first)
                recent.contains("@ManyToOne")
            } else false
            // Relations are shown as "author→User", and plain fields as their name alone.
            fields.add(if (hasRelation) "$fieldName→$fieldType" else fieldName)
        }
        return EntityInfo(name, fields)
    }

    private fun extractEndpoints(content: String): List<Pair<String, String>> {
        val endpoints = mutableListOf<Pair<String, String>>()
        // Only mappings whose whole argument is one quoted string match. A bare @GetMapping or one
        // with value= adds no endpoint.
        val mappingRegex = Regex("""@(Get|Post|Put|Delete|Patch)Mapping\("([^"]*?)"\)""")
        // The first @RequestMapping in the file is the prefix for every endpoint, and "" is used
        // when there is none.
        val basePath = Regex("""@RequestMapping\("([^"]*?)"\)""").find(content)?.groupValues?.get(1) ?: ""

        for (match in mappingRegex.findAll(content)) {
            val method = match.groupValues[1].uppercase()
            val path = basePath + match.groupValues[2]
            endpoints.add(Pair(method, path))
        }
        return endpoints
    }

    private fun extractDbUrl(content: String): String? {
        val match = Regex("""url:\s*jdbc:\w+://([^\s]+)""").find(content)
        return match?.groupValues?.get(1)
    }

    private fun detectFramework(buildGradle: String): String {
        val g = buildGradle.lowercase()
        // The first branch needs both words, so it must stay ahead of the plain spring-boot check.
        // All checks are substring tests on the lowercased script.
        return when {
            g.contains("spring-boot") && g.contains("kotlin") -> "Spring Boot + Kotlin + JPA + Gradle"
            g.contains("spring-boot") -> "Spring Boot + Java + Gradle"
            g.contains("ktor") -> "Ktor + Kotlin"
            else -> "Unknown"
        }
    }

    private fun md5Hex(text: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 32 characters that the \w+ pattern in
        // readSummary matches.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
