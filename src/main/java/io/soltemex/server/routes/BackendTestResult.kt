package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 대상 백엔드 로그인 시험 결과.
 */
@Serializable
data class BackendTestResult(
    val success: Boolean,
    val message: String
)
