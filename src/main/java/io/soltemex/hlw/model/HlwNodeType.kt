package io.soltemex.hlw.model

/**
 * HLW 노드 종류 — [HlwNode]의 하위 타입 하나에 값 하나.
 */
enum class HlwNodeType {
    INPUT, OBSERVE, TRANSFORM, DECIDE, ACT, REPEAT, SUBWORKFLOW
}
