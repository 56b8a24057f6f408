package io.soltemex.governor

/**
 * 대화 메시지의 발화자. 저장 시 [name] 으로 기록하고 [valueOf] 로 복원한다.
 */
enum class MessageRole {
    USER,
    GOVERNOR
}
