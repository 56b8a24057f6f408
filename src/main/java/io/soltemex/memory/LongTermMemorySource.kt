package io.soltemex.memory

/**
 * Where a long-term memory entry came from.
 *
 * Stored by name as text (VARCHAR(20)); renaming a constant breaks reading existing rows.
 */
enum class LongTermMemorySource {
    /** 세션 종료 시 대화 요약으로 저장 */
    SESSION_END
}
