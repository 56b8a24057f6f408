package io.soltemex.governor.tools

import io.soltemex.hlw.runner.HlwRunner2
import java.io.File

/**
 * 시스템 스캔 도구
 *
 * - project_schema: Entity/Repository/Service/Controller 구조 + 빌드설정 스캔
 */
class ToolDefinition2(private val runner: HlwRunner2? = null) {

    // ========================================
    // Helper: describeFile
    // ========================================

    private fun describeFile(file: File): ToolResult {
        val ext = file.extension.lowercase()
        val sizeBytes = file.length()
        val sizeStr = when {
            // The thresholds are strict, so exactly 1024 bytes prints "1024B". 1,500,000 bytes
            // prints "1.4MB", and the decimal separator follows the default locale.
            sizeBytes > 1_048_576 -> "${String.format("%.1f", sizeBytes / 1_048_576.0)}MB"
            sizeBytes > 1_024 -> "${String.format("%.1f", sizeBytes / 1_024.0)}KB"
            else -> "${sizeBytes}B"
        }
        val body = when (ext) {
            "csv" -> { val l=file.readLines().take(5); "CSV: ${file.readLines().size-1} rows, columns: ${l.firstOrNull()?:""}\nSample:\n${l.joinToString("\n")}" }
            "json" -> "JSON: $sizeStr\n${file.readText().take(500)}"
            "txt", "md" -> "Text: $sizeStr\n${file.readText().take(500)}"
            else -> "File: ${file.name} ($ext, $sizeStr)"
        }
        return ToolResult("File: ${file.absolutePath}\nType: $ext, Size: $sizeStr\n\n$body")
    }

    // 프로젝트 구조 요약 (빌드 타입, 프레임워크, 소스 구성, 설정)
    private fun describeProject(file: File): ToolResult {
        val sb = StringBuilder()
        // The first marker found wins, so build.gradle.kts is checked before build.gradle.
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
        val framework = when {
            buildType.contains("Kotlin") || buildType.contains("Java") -> {
                // Maven projects have neither Gradle file, so the text is empty and no framework
                // is reported.
                val bf = File(file, "build.gradle.kts").takeIf { it.exists() } ?: File(file, "build.gradle")
                val c = if (bf.exists()) bf.readText() else ""
                when { c.contains("spring-boot") -> "Spring Boot"; c.contains("ktor") -> "Ktor"; c.contains("quarkus") -> "Quarkus"; else -> "" }
            }
            buildType == "Node.js" -> {
                val pj = File(file, "package.json")
                val c = if (pj.exists()) pj.readText() else ""
                // These are plain substring checks over the whole file. "next" comes before
                // "react" because a Next.js project also lists react.
                when { c.contains("next") -> "Next.js"; c.contains("express") -> "Express"; c.contains("react") -> "React"; c.contains("vue") -> "Vue"; else -> "" }
            }
            else -> ""
        }
        sb.appendLine("Project: ${file.name} ($buildType${if(framework.isNotBlank())", $framework" else ""})")
        sb.appendLine("Path: ${file.absolutePath}")
        sb.appendLine()
        val srcExt = setOf("kt","java","ts","js","tsx","jsx","py","rs","go")
        val srcFiles = file.walkTopDown().maxDepth(10).filter{it.extension in srcExt&&!it.isDirectory}.toList()
        sb.appendLine("Source files: ${srcFiles.size}")
        if (buildType.contains("Kotlin")||buildType.contains("Java")) {
            // Gradle Kotlin DSL projects scan only .kt files, and other JVM builds scan only .java
            // files.
            val kt=srcFiles.filter{it.extension==if(buildType.contains("Kotlin"))"kt" else "java"}
            val packages=kt.mapNotNull{it.readLines().firstOrNull{l->l.trim().startsWith("package ")}?.substringAfter("package ")?.trim()}.distinct().sorted()
            // The shortest declared package is reported as the root. For example, "com.a" and
            // "com.a.web" give "com.a".
            val pkg=packages.minByOrNull{it.length}?:""
            if(pkg.isNotBlank())sb.appendLine("Package: $pkg")
            sb.appendLine()
            val entities=kt.filter{it.readText().contains("@Entity")}
            if(entities.isNotEmpty()){sb.appendLine("Entities (${entities.size}):");entities.forEach{f->
                val c=f.readText()
                val cn=Regex("""class\s+(\w+)""").find(c)?.groupValues?.get(1)?:f.nameWithoutExtension
                val fl=Regex("""(?:val|var)\s+(\w+)\s*:""").findAll(c).map{it.groupValues[1]}.toList()
                sb.appendLine("  $cn(${fl.joinToString(", ")})")}
                sb.appendLine()}
            val repos=kt.filter{it.nameWithoutExtension.endsWith("Repository")}
            if(repos.isNotEmpty())sb.appendLine("Repositories (${repos.size}): ${repos.joinToString(", "){it.nameWithoutExtension}}")
            val svcs=kt.filter{it.readText().contains("@Service")}
            if(svcs.isNotEmpty())sb.appendLine("Services (${svcs.size}): ${svcs.joinToString(", "){it.nameWithoutExtension}}")
            val ctrl=kt.filter{it.readText().contains("@RestController")}
            if(ctrl.isNotEmpty()){sb.appendLine("Controllers (${ctrl.size}):");ctrl.forEach{f->
                val c=f.readText();val cn=f.nameWithoutExtension
                val bp=Regex("""@RequestMapping\("([^"]+)"\)""").find(c)?.groupValues?.get(1)?:""
                // Each endpoint reads "/METHOD base+path". For example, @GetMapping("/{id}") under
                // @RequestMapping("/api/users") gives "/GET /api/users/{id}", because the doubled
                // slash is collapsed. Annotations written without parentheses do not match.
                val ep=Regex("""@(Get|Post|Put|Delete|Patch)Mapping\("?([^")]*?)"?\)""").findAll(c).map{val m="/${it.groupValues[1].uppercase()}";val p=it.groupValues[2].let{p->if(p.isBlank())"" else"/$p"}.replace("//","/");"$m $bp$p"}.toList()
                sb.appendLine("  $cn ($bp): ${ep.size} endpoints")
                ep.take(5).forEach{sb.appendLine("    $it")}
                if(ep.size>5)sb.appendLine("    ... +${ep.size-5}")}
                sb.appendLine()}
            val config=kt.filter{val c=it.readText();c.contains("@Configuration")||c.contains("@EnableWebSecurity")}
            if(config.isNotEmpty())sb.appendLine("Config: ${config.joinToString(", "){it.nameWithoutExtension}}")}
        // The dependencies block ends at its first "}", and every quoted string inside it is
        // listed.
        if(buildType=="Node.js"){val pj=File(file,"package.json");if(pj.exists()){val c=pj.readText();Regex(""""dependencies"\s*:\s*\{([^}]+)\}""").find(c)?.groupValues?.get(1)?.let{Regex(""""([^"]+)"""").findAll(it).map{m->m.groupValues[1]}.toList().joinToString(", ")}?.let{sb.appendLine("Dependencies: $it")}}}
        if(File(file,"gradlew").exists())sb.appendLine("Build: ./gradlew available")
        // Only the first config file found within depth 5 is read. Both patterns expect the YAML
        // "key: value" form.
        file.walkTopDown().maxDepth(5).filter{it.name=="application.yml"||it.name=="application.properties"}.firstOrNull()?.let{
            val c=it.readText()
            Regex("""url:\s*jdbc:([^\s]+)""").find(c)?.groupValues?.get(1)?.let{db->sb.appendLine("DB: jdbc:$db")}
            Regex("""port:\s*(\d+)""").find(c)?.groupValues?.get(1)?.let{p->sb.appendLine("Port: $p")}}
        val r=sb.toString().trim()
        println("[SCAN] project_schema: ${file.name} — ${srcFiles.size} source files")
        return ToolResult(r)
    }

    companion object

}
