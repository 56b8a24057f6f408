package io.soltemex.hlw.runner

/**
 * 워크플로우 실행 한 건의 최종 상태.
 * ENDED_EARLY: DECIDE가 "end" 분기를 골라 남은 노드 없이 끝남.
 * ABORTED: onError=abort 노드의 실패 또는 시간 초과로 중단.
 */
enum class RunStatus {
    COMPLETED, ENDED_EARLY, FAILED, ABORTED
}
