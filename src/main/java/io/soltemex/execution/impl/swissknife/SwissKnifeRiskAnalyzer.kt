package io.soltemex.execution.impl.swissknife

import io.soltemex.hazard.HazardLevel
import io.soltemex.hazard.ShellCommandGuard

/**
 * 샌드박스 안 SwissKnife 작업의 위험 분석.
 *
 * SHELL 명령은 ShellCommandGuard 로 분류해 CRITICAL(루트 삭제, mkfs, 디바이스 쓰기 …)을 경고한다.
 * 파일 작업은 시스템 디렉토리를 가리키는 절대 경로를 경고한다.
 */
object SwissKnifeRiskAnalyzer {

    data class RiskResult(val warnings: List<String>)

    private val systemDirs = listOf("/etc/", "/bin/", "/sbin/", "/usr/", "/boot/", "/proc/", "/sys/", "/dev/", "/lib/", "/lib64/")

    fun analyze(op: SwissKnifeOp, params: Map<String, Any?>): RiskResult {
        val warnings = mutableListOf<String>()
        when (op) {
            SwissKnifeOp.SHELL -> {
                val command = params["command"] as? String ?: ""
                val c = ShellCommandGuard.classify("shell_run", "", mapOf("command" to command))
                if (c.level == HazardLevel.CRITICAL) warnings += "critical command: ${c.reason}"
            }
            SwissKnifeOp.FILE_WRITE, SwissKnifeOp.FILE_EDIT -> {
                val path = (params["path"] ?: params["file"] ?: params["filePath"]) as? String ?: ""
                if (systemDirs.any { path.startsWith(it) }) warnings += "write to system path: $path"
            }
            else -> Unit
        }
        return RiskResult(warnings)
    }
}
