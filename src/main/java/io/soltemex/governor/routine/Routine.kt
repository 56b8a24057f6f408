package io.soltemex.governor.routine

/**
 * 루틴 — 도구 실행 후 조건이 맞으면 자동으로 실행되는 후처리 작업
 *
 * [RoutineRunner]가 등록된 루틴마다 [isApplicable]을 확인하고, 참이면 [execute]를 호출한다.
 */
interface Routine {
    /** 루틴 식별자 (로그와 결과에 표시) */
    val id: String

    /** 사람이 읽는 설명 */
    val description: String

    /** 실행 방식 */
    val type: RoutineType

    /** 이 컨텍스트에서 루틴을 실행할지 */
    fun isApplicable(context: RoutineContext): Boolean

    /** 루틴 실행 — 실패도 결과로 돌려준다 */
    suspend fun execute(context: RoutineContext): RoutineResult
}
