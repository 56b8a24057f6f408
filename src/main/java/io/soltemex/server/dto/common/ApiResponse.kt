package io.soltemex.server.dto.common

import kotlinx.serialization.Serializable

/**
 * 모든 API 응답의 공통 봉투.
 *
 * 성공이면 [data], 실패면 [error]가 채워진다.
 */
@Serializable
data class ApiResponse<out T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null
) {
    companion object {
        /** 성공 응답 */
        fun <T> success(data: T): ApiResponse<T> = ApiResponse(success = true, data = data)

        /** 오류 응답 (데이터 타입을 지정할 때) */
        @JvmName("errorOf")
        fun <T> error(error: ApiError): ApiResponse<T> = ApiResponse(success = false, error = error)

        /** 오류 응답 (데이터 없음) */
        fun error(error: ApiError): ApiResponse<Nothing> = ApiResponse(success = false, error = error)
    }
}
