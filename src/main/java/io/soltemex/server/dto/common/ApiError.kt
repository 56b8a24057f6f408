package io.soltemex.server.dto.common

import kotlinx.serialization.Serializable

/**
 * API 오류 본문 — 기계가 읽는 코드, 사람이 읽는 메시지, 선택적 해결 힌트.
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val hint: String? = null
) {
    companion object {
        /** code 를 error 라는 이름으로 넘기는 호출용 */
        operator fun invoke(error: String, message: String): ApiError = ApiError(code = error, message = message)
    }
}
