package io.soltemex.platform.model

/**
 * 프로젝트 멤버 역할. 이름으로 저장하고 valueOf 로 읽는다.
 */
enum class MemberRole {
    OWNER,
    MEMBER,
    VIEWER;

    /** VIEWER 외에는 쓰기 가능 */
    fun canWrite(): Boolean = this != VIEWER
}
