package io.soltemex.platform.model

/**
 * 프로젝트 메모리 종류.
 */
enum class MemoryType {
    PROFILE,
    CONTEXT,
    EPISODE,
    SEMANTIC
}
