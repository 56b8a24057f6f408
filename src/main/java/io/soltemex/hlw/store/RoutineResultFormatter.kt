package io.soltemex.hlw.store

import io.soltemex.governor.routine.RoutineResult

/**
 * 루틴 실행 결과를 도구 응답에 붙일 텍스트로 만든다.
 */
object RoutineResultFormatter {

    /** 결과 요약을 빈 줄로 이어 붙인다. 결과가 없으면 null. */
    fun format(results: List<RoutineResult>): String? {
        if (results.isEmpty()) return null
        return results.joinToString("\n\n") { it.summary }
    }
}
