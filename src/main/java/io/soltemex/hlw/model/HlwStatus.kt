package io.soltemex.hlw.model

/**
 * 노드 하나의 실행 상태.
 * SKIPPED: DECIDE 분기로 건너뛴 노드, onError=skip 으로 넘긴 노드.
 */
enum class HlwStatus {
    PENDING, SUCCESS, FAILED, SKIPPED
}
