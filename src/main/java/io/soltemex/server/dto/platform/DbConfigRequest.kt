package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 메타 DB 설정 요청 — H2 가 아니면 url 이 필요하다. 비어 있는 password 는 저장된 값을 유지한다.
 */
@Serializable
data class DbConfigRequest(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val password: String? = null
)
