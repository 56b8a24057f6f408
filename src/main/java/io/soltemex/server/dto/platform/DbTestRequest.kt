package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 메타 DB 연결 시험 요청
 */
@Serializable
data class DbTestRequest(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val password: String? = null
)
