/*
 * Runs the modified Kotlin files through CodeGenHelpers.analyze as one batch and writes any
 * changed content back to disk. isApplicable gates the routine on three or more modified .kt
 * paths. execute filters the same list again, reads only the files that exist, and overwrites each
 * one whose analyzed content differs. It then builds a RoutineResult with a summary message and
 * the count of rewritten files.
 */
package io.soltemex.governor.routine

import io.soltemex.governor.CodeGenHelpers
import io.soltemex.governor.CodeGenHelpers.SourceFile
import java.io.File

/**
 * 코드 정합성 자동 검사 루틴
 *
 * 수정된 Kotlin 파일에 IntegrityAnalyzer를 실행하고,
 * 자동 수정된 내용은 디스크에 기록한다.
 */
class IntegrityCheckRoutine : Routine {

    override val id = "integrity_check"
    override val description = "코드 정합성 검사 + 자동 수정 (IntegrityAnalyzer 36개 체크)"
    override val type = RoutineType.CONTINUOUS

    override fun isApplicable(context: RoutineContext): Boolean {
        // Kotlin 파일이 3개 이상 수정된 경우만 발동
        val ktFiles = context.modifiedFiles.filter { it.endsWith(".kt") }
        // execute does not repeat this threshold, so calling it directly with one or two files
        // still analyzes them.
        return ktFiles.size >= 3
    }

    override suspend fun execute(context: RoutineContext): RoutineResult {
        val ktFiles = context.modifiedFiles.filter { it.endsWith(".kt") }
        if (ktFiles.isEmpty()) {
            return RoutineResult(id, true, "검사할 파일 없음")
        }

        return try {
            // 수정된 파일 중 존재하는 것만 읽기
            val sourceFiles = ktFiles.mapNotNull { path ->
                val file = File(path)
                // Paths that no longer exist are dropped, so a deleted file is neither analyzed
                // nor rewritten.
                if (file.exists()) SourceFile(path, file.readText()) else null
            }

            if (sourceFiles.isEmpty()) {
                return RoutineResult(id, true, "파일 없음")
            }

            // IntegrityAnalyzer 실행
            val result = CodeGenHelpers.analyze(sourceFiles, null)

            // Fixed 파일 디스크 기록
            var filesUpdated = 0
            for (fixedFile in result.files) {
                // A file is written only when its path matches an input file and its content
                // changed; returned paths outside the inputs are ignored.
                val original = sourceFiles.find { it.path == fixedFile.path }
                if (original != null && original.content != fixedFile.content) {
                    File(fixedFile.path).writeText(fixedFile.content)
                    filesUpdated++
                }
            }

            // Only auto-fixable issues are counted, so other issues affect neither the pass check
            // nor the message.
            val fixedIssues = result.issues.filter { it.autoFixable }
            val warnings = result.warnings

            if (fixedIssues.isEmpty() && warnings.isEmpty()) {
                println("[ROUTINE] integrity_check: PASS (${sourceFiles.size} files)")
                return RoutineResult(id, true, "✅ IntegrityAnalyzer: ${sourceFiles.size}개 파일 검사 통과", 0)
            }

            val message = buildString {
                if (fixedIssues.isNotEmpty()) {
                    appendLine("🔧 자동 수정 ${fixedIssues.size}건 (${filesUpdated} 파일 업데이트):")
                    // At most five fixes are listed; for example, 8 fixes give five lines plus
                    // "... 외 3건".
                    fixedIssues.take(5).forEach {
                        appendLine("  - [${it.category}] ${it.message}")
                    }
                    if (fixedIssues.size > 5) appendLine("  ... 외 ${fixedIssues.size - 5}건")
                }
                if (warnings.isNotEmpty()) {
                    appendLine("⚠ 경고 ${warnings.size}건:")
                    // Only the first three warnings are listed, with no remainder line.
                    warnings.take(3).forEach {
                        appendLine("  - [${it.category}] ${it.message}")
                    }
                }
            }
            println("[ROUTINE] integrity_check: ${fixedIssues.size} fixes, ${warnings.size} warnings")
            // trim drops the trailing newline left by the last appendLine.
            RoutineResult(id, true, message.trim(), filesUpdated)

        } catch (e: Exception) {
            // Files rewritten before the exception stay modified on disk.
            println("[ROUTINE] integrity_check FAILED: ${e.message}")
            // 예외는 던지지 않고 실패 결과로 반환
            RoutineResult(id, false, "IntegrityAnalyzer 실행 실패: ${e.message}")
        }
    }
}
