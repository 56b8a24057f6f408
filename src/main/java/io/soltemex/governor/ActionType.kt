package io.soltemex.governor

/**
 * 대화 응답의 종류 — 클라이언트가 다음에 무엇을 보여줄지 결정한다.
 */
enum class ActionType {
    /** 일반 답변 */
    REPLY,

    /** 사용자에게 추가 정보 요청 */
    ASK,

    /** 실행 전 확인 요청 */
    CONFIRM,

    /** 실행 결과 */
    EXECUTE
}
