package io.soltemex.execution

/**
 * LLM 호출의 의도.
 */
enum class LlmAction {
    /** 일반 완성 (대화, 생성) */
    COMPLETE,
    /** 분석 / 평가 */
    ANALYZE
}
