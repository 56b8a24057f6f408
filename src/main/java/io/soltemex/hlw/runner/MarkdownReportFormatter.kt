/*
 * Turns a PLineRunResult into a Markdown-style text report. It writes a header line with the
 * outcome and timing, then optional sections for step details, non-null output fields, stdout with
 * protocol marker lines removed, stderr on failure, and created files. Each section appears only
 * when its source data is non-empty, and each starts with a blank line. Step icons come from
 * choice and keyword matching against the LLM records, and here one generation may mark any number
 * of steps.
 */
package io.soltemex.hlw.runner

object MarkdownReportFormatter {

    fun format(result: PLineRunResult, name: String): String {
        val sb = StringBuilder()
        // Decisions and generations are counted together, so 2 decisions and 1 generation give
        // "LLM 3회".
        val totalLlmCalls = result.llmDecisions.size + result.llmGenerations.size
        val llmSummary = if (totalLlmCalls > 0) "LLM ${totalLlmCalls}회" else "LLM 0회"

        if (result.exitCode == 0) {
            sb.appendLine("P Line '$name' 실행 완료 (${result.durationMs}ms, $llmSummary)")
        } else {
            // The failure header shows the exit code but leaves out the LLM count.
            sb.appendLine("P Line '$name' 실행 실패 (exit=${result.exitCode}, ${result.durationMs}ms)")
        }

        // steps + LLM 표시
        if (result.steps.isNotEmpty()) {
            sb.appendLine()
            val succ = result.steps.count { it.status == "success" }
            val fail = result.steps.count { it.status == "fail" }
            sb.appendLine("**노드 실행 상세** (${result.steps.size}개):")
            sb.appendLine("```")
            for (step in result.steps) {
                // Decision 또는 Generate가 있는 노드는 🤖 표시
                val matchedDecision = result.llmDecisions.any { d ->
                    step.detail?.contains(d.choice) == true
                }
                // A generation matches when any word of the step name longer than one character
                // appears in its instruction, ignoring case; for example, step "Write report"
                // matches the instruction "write a summary" through "write".
                val matchedGenerate = result.llmGenerations.any { g ->
                    val keywords = step.name.lowercase().split(" ")
                    keywords.any { kw -> kw.length > 1 && g.instruction.lowercase().contains(kw) }
                }
                val hasLlm = matchedDecision || matchedGenerate
                // A failure always gets ✗, even when an LLM record matched; any status other than
                // success or fail gets ○.
                val icon = when {
                    step.status == "fail" -> "✗"
                    hasLlm && step.status == "success" -> "🤖"
                    step.status == "success" -> "✓"
                    else -> "○"
                }
                // A duration of zero or less is left out instead of printed as "0ms".
                val dur = if (step.durationMs > 0) " ${step.durationMs}ms" else ""
                val detail = step.detail?.let { " — $it" } ?: ""
                sb.appendLine("$icon ${step.name}$dur$detail")
            }
            sb.appendLine("```")
        }

        // 결과 outputJson
        val output = result.outputJson
        if (output != null) {
            val visibleKeys = output.keys.filter { it != "_steps" }
            if (visibleKeys.isNotEmpty()) {
                sb.appendLine()
                sb.appendLine("**결과:**")
                for (key in visibleKeys) {
                    val v = output[key]
                    val vStr = when {
                        // String primitives print without JSON quotes, while numbers, booleans,
                        // arrays and objects print in their JSON text form; null values are
                        // skipped through continue.
                        v is kotlinx.serialization.json.JsonPrimitive && v.isString -> v.content
                        v == null || v is kotlinx.serialization.json.JsonNull || v.toString() == "null" -> continue
                        else -> v.toString()
                    }
                    // A value longer than 200 characters goes into a code block without its key
                    // label, cut to its first 4000 characters.
                    if (vStr.length > 200) {
                        sb.appendLine("```")
                        sb.appendLine(vStr.take(4000))
                        sb.appendLine("```")
                    } else {
                        sb.appendLine("- **$key**: $vStr")
                    }
                }
            }
        }

        // stdout 요약 (내부 프로토콜 마커 제거)
        if (result.stdout.isNotBlank()) {
            val cleaned = result.stdout.lines()
                .filter { !it.startsWith("[PLINE_STEP]") }
                .filter { !it.startsWith("[PLINE_LLM_DECIDE]") }
                .filter { !it.startsWith("[PLINE_LLM_GENERATE]") }
                .filter { line ->
                    val trimmed = line.trimStart()
                    // This also drops the lines that print the whole JSON result, found by its
                    // "_steps" key, which is the same key hidden from the result list above.
                    !(trimmed.startsWith("{") && trimmed.contains("\"_steps\""))
                }
                .joinToString("\n").trim()
            if (cleaned.isNotBlank()) {
                sb.appendLine()
                // Only the last 3000 characters are kept, because the end of the output matters
                // most.
                sb.appendLine(cleaned.takeLast(3000))
            }
        }

        // stderr (실패 시)
        if (result.exitCode != 0 && result.stderr.isNotBlank()) {
            sb.appendLine()
            sb.appendLine("오류:")
            sb.appendLine("```")
            // Only the tail of stderr is kept, at most 1000 characters.
            sb.appendLine(result.stderr.takeLast(1000))
            sb.appendLine("```")
        }

        // 산출물
        if (result.artifacts.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("생성 파일:")
            for (artifact in result.artifacts) {
                sb.appendLine("- $artifact")
            }
        }

        return sb.toString()
    }
}
