package io.soltemex.governor

/**
 * 사용자 메시지의 의도 분류
 */
enum class IntentType {
    /** 잡담·인사 — 계획이나 LLM 호출 없이 답한다 */
    CHAT,

    /** 질문 — 답변으로 충분한 요청 */
    QUESTION,

    /** 파일/폴더 분석 요청 */
    ANALYZE,

    /** 변경·실행이 필요한 작업 요청 */
    TASK
}
