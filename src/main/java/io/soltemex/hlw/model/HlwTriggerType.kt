package io.soltemex.hlw.model

/**
 * 워크플로우 시작 방식.
 */
enum class HlwTriggerType {
    MANUAL
}
