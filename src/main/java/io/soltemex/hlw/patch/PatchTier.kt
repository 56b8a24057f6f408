package io.soltemex.hlw.patch

/**
 * parseResponse never yields DIRECT; only the other five tiers come from it.
 */
enum class PatchTier {
    /** 티어 1: 값/옵션 직접 변경 */
    DIRECT,

    /** 티어 2: 단일 노드 수정 */
    NODE,

    /** 티어 3: 노드 삽입 — afterNodeId 기준 */
    INSERT,

    /** 티어 4: 노드 삭제 */
    DELETE,

    /** 티어 5: 구조 변경 */
    STRUCTURAL,

    /** 티어 6: 전체 변경 */
    FULL,
}
