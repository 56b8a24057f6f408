package io.soltemex.governor

/**
 * Execution mode
 */
enum class ExecutionMode {
    /** 구조적 실행 */
    STRUCTURED,

    /** 에이전틱 실행 */
    AGENTIC
}
