package io.soltemex.governor.routine

/**
 * 루틴 컨텍스트에 전달되는 최근 도구 실행 기록 한 건
 */
data class ActionRecord(
    val tool: String,
    val target: String? = null,
    val success: Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
)
