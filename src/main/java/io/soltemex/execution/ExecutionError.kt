package io.soltemex.execution

/**
 * 실행 실패 정보.
 *
 * - [category]: 실패 분류
 * - [code]: 실패 코드 (예: FILE_NOT_FOUND)
 * - [message]: 사람이 읽을 메시지
 */
data class ExecutionError(
    val category: ErrorCategory,
    val code: String,
    val message: String
) {
    companion object {
        /** 분류할 수 없는 실패 */
        fun unknown(message: String) = ExecutionError(ErrorCategory.UNKNOWN, "UNKNOWN", message)

        /** 요청이 계약(파라미터, 단계 타입)을 어긴 실패 */
        fun contractViolation(code: String, message: String) =
            ExecutionError(ErrorCategory.CONTRACT_VIOLATION, code, message)
    }
}
