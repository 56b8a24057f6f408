package io.soltemex.execution.impl.swissknife

/**
 * SwissKnifeExecutor 가 지원하는 작업.
 */
enum class SwissKnifeOp {
    /** 파일 glob 검색 */
    FILE_FIND,
    /** 파일 내용 regex 검색 */
    CONTENT_SEARCH,
    /** 파일 읽기 */
    FILE_READ,
    /** 시스템 정보 수집 */
    SYSTEM_INFO,
    /** 파일 생성/덮어쓰기 */
    FILE_WRITE,
    /** 부분 편집 (oldText → newText) */
    FILE_EDIT,
    /** 셸 명령 실행 */
    SHELL
}
