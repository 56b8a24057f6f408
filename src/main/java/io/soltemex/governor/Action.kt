package io.soltemex.governor

/**
 * 의도가 요구하는 행동
 */
enum class Action {
    /** 읽고 조사 */
    RESEARCH,

    /** 분석 */
    ANALYZE,

    /** 파일 작성·수정 */
    WRITE,

    /** 명령 실행 */
    EXECUTE,

    /** 행동 없음 (대화) */
    NONE
}
