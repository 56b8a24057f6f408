package io.soltemex.governor

/**
 * 진행 이벤트 단계 — [ProgressEvent.phase]. 클라이언트에는 이름으로 전달된다.
 */
enum class BuildEventType {
    /** 의도 해석 */
    INTENT_RESOLVED,

    /** LLM 응답 대기 */
    LLM_THINKING,

    /** 도구 실행 중 */
    TOOL_RUNNING,

    /** 도구 실행 끝 */
    TOOL_DONE,

    /** 전체 완료 */
    COMPLETED,

    /** 실패 */
    FAILED,

    /** 사용자 중단 */
    STOPPED
}
