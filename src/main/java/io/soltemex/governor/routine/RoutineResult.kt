package io.soltemex.governor.routine

/**
 * 루틴 실행 결과
 *
 * @property routineId 실행한 루틴의 id
 * @property success 루틴이 끝까지 수행되었는지
 * @property summary 사용자/LLM에게 보여줄 요약
 * @property fixes 자동 수정(재기록)한 파일 수
 */
data class RoutineResult(
    val routineId: String,
    val success: Boolean,
    val summary: String,
    val fixes: Int = 0
)
