package io.soltemex.governor.routine

import java.io.File

/**
 * 기본 루틴 — 기록된 파일 검증
 *
 * 수정된 파일이 실제로 디스크에 존재하고 비어 있지 않은지 확인한다.
 * 누락되거나 빈 파일이 있으면 실패 결과로 보고한다.
 */
class DefaultRoutine : Routine {

    override val id = "write_verify"
    override val description = "기록된 파일 존재/내용 검증"
    override val type = RoutineType.CONTINUOUS

    override fun isApplicable(context: RoutineContext): Boolean = context.modifiedFiles.isNotEmpty()

    override suspend fun execute(context: RoutineContext): RoutineResult {
        val missing = context.modifiedFiles.filter { !File(it).isFile }
        val empty = context.modifiedFiles.filter { File(it).isFile && File(it).length() == 0L }
        if (missing.isEmpty() && empty.isEmpty()) {
            return RoutineResult(id, true, "✅ ${context.modifiedFiles.size}개 파일 기록 확인")
        }
        val message = buildString {
            if (missing.isNotEmpty()) appendLine("❌ 파일 없음 ${missing.size}건: ${missing.take(5).joinToString(", ")}")
            if (empty.isNotEmpty()) appendLine("⚠ 빈 파일 ${empty.size}건: ${empty.take(5).joinToString(", ")}")
        }
        println("[ROUTINE] $id: ${missing.size} missing, ${empty.size} empty")
        return RoutineResult(id, false, message.trim())
    }
}
