package io.soltemex.governor.routine

/**
 * 루틴 실행 방식
 */
enum class RoutineType {
    /** 조건이 맞을 때마다 매번 실행 */
    CONTINUOUS,

    /** 세션당 한 번만 실행 */
    ONCE
}
